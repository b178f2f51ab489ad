/*
 * Returns as JSON every document carrying the archivable facet, passing arc:archivabledate and
 * clc:sortpostarchiv as extra properties to getDocumentsJSON. When no session is injected, it
 * opens one on the repo parameter, which defaults to "default", and closes it before returning.
 */
package com.galrilix.clade.nuxeo.archive.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.Properties;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModelList;

/**
 * Send request to get archivable docs
 *
 */
@Operation(id=GetArchivableDocs.ID, category="DGA_CLADE",
label="Get archivable docs list", description="Get the list of archivable documents")
public class GetArchivableDocs {

	public static final String ID = "DGA_CLADE.GetArchivableDocs";
	
    @Context
    protected CoreSession session;
    
    @Param(name="repo", required=false)
    private String repository = "default";
    
    @OperationMethod
    public Blob run() {
    	// Only a session opened here is closed here
    	boolean openedHere = false;
    	if(session==null){
    		session = CoreInstance.openCoreSession(repository);
    		openedHere = true;
    	}
    	try {
	    	// Matches the documents that received the archivable facet from the archive check.
	    	DocumentModelList archiDocs = session.query("SELECT * FROM Document WHERE ecm:mixinType = 'archivable'");
	    	
	    	Properties props = new Properties();
	    	// Only the property names are given as keys; both values are empty strings.
	    	props.put("arc:archivabledate", "");
	    	props.put("clc:sortpostarchiv", "");
	    	return Blobs.createBlob(DocUtils.getDocumentsJSON(props, archiDocs, session), MediaType.APPLICATION_JSON);
    	} finally {
    		if(openedHere){
    			session.close();
    		}
    	}
    }
}
