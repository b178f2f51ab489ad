/*
 * Archives a list of documents. It first checks that every document carries the archivable facet,
 * then hands the whole list to the DGA_CLADE.ExportInSEDA operation. After that it physically
 * removes each document whose clc:sortpostarchiv is "delete". The answer is always a JSON blob. It
 * is an error object when the list is empty, when a document is not archivable, or when the export
 * reports an error; otherwise it lists the remaining documents.
 */
package com.galrilix.clade.nuxeo.archive.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.core.operation.objects.CladeException;
import com.galrilix.clade.nuxeo.helper.NuxeoHelper;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.model.Property;

@Operation(id=ArchiveDocs.ID, category="DGA_CLADE", label="Archive documents", description="Archive a list of documents")
public class ArchiveDocs {

    public static final String ID = "DGA_CLADE.ArchiveDocs";
	private static final Log log = LogFactory.getLog(ArchiveDocs.class);
	
    @Context
    protected CoreSession session;
    
	@Param(name = "docs", required = false)
	protected DocumentModelList docs;
	
    @OperationMethod
    public Blob run() {
    	// Empty or absent input gives an error JSON with code "500" instead of an exception.
    	if(docs == null || docs.isEmpty()){
    		String msg = "La liste des documents à archiver est vide.";
    		log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg),
					MediaType.APPLICATION_JSON);
    	}else{
    		if(session == null){
    			// Without an injected session, the first document's session is used for the export
    			// and the removals.
    			session=docs.get(0).getCoreSession();
    	    }
    		try{
		    	Map<String, Object> map = Maps.newHashMap();
		    	// The export operation reads its input from this map under the parameter name
		    	// "docs".
		    	map.put("docs",docs);
    			
    			// Pass on each element of the list
    			for (int i = 0; i < docs.size(); i++) {
    				// A single document without the facet rejects the whole list, before anything
    				// is exported or removed.
    				if(!docs.get(i).hasFacet("archivable")){
			    		String msg = "La liste de documents contient un ou plusieurs documents non archivables.";
			    		log.error(msg);
						return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg),
								MediaType.APPLICATION_JSON);
    				}
    			}
    			Blob op = (Blob) NuxeoHelper.runOperation(session, null,"DGA_CLADE.ExportInSEDA", map); // Get the result as a blob
    			
    			// Convert text to JSON; an error answer of the export is passed on and nothing is removed
    			if(CladeException.ENTITY_TYPE.equals(NuxeoHelper.getJSONObjectFromBlob(op).optString("entity-type"))){
    				return op;
    			}
    	    	
    	    	for (int i = 0; i < docs.size(); i++) {
    	    		DocumentModel doc = docs.get(i);
	    			Property property = doc.getProperty("clc:sortpostarchiv");
	    			Serializable value = property.getValue();
	    			// Removal happens only when the value equals "delete" exactly; any other value
	    			// keeps the document.
	    			if(value != null && property.getValue().equals("delete")){
	    				session.removeDocument(doc.getRef());// Remove physically from repository
	    				docs.remove(doc);
	    				// The next document has shifted to the current index
	    				i--;
	    			}
	    		}
    		}catch(Exception e){
    			// A failure here is only logged. The method still answers with the list as it
    			// stands, without the documents already removed.
    			log.error(e);
    		}
    		return Blobs.createBlob(DocUtils.getDocumentsJSON(null, docs, session), MediaType.APPLICATION_JSON);
    	}
    }
}
