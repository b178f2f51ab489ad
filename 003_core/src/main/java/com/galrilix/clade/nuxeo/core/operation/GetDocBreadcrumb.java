/*
 * Walks up from a "Dossier" or "DocNumerique" document through its ancestors and returns a JSON
 * breadcrumb built by DocUtils, or a JSON error with code "500". The list starts with the document
 * itself and gains one parent per step. DocUtils therefore receives it ordered from the document
 * up to the first "EspaceCapi" ancestor. Every ancestor in between must be a "Dossier"; any other
 * type stops the walk with an error.
 */
package com.galrilix.clade.nuxeo.core.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.helper.NuxeoHelper;

import javax.ws.rs.core.Context;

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
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;

@Operation(id=GetDocBreadcrumb.ID, category="DGA_CLADE", label="Get Document's Bread crumb", description="Get Document's Bread crumb")
public class GetDocBreadcrumb {

	public static final String ID = "DGA_CLADE.GetDocBreadcrumb";

	private static final Log log = LogFactory.getLog(GetDocBreadcrumb.class);

	@Context
	protected CoreSession session;

	@Param(name = "value")
	protected DocumentModel doc;

	@OperationMethod
	public Blob run() {

		// Without an injected session, the input document's own session is used for the principal
		// lookup and the parent lookups below.
		if (session == null){
			session = doc.getCoreSession();
		}

		String msg = "";
		if (!(doc.getType().equals("Dossier") || doc.getType().equals("DocNumerique"))){

			msg = "Type du document non conforme. Exécution non permise de l'opération: " +  NuxeoHelper.displayDocInfos(doc, session.getPrincipal().getName());
			log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
		}

		// The direct parent is added before the loop checks its type, so when it is already the
		// "EspaceCapi" the breadcrumb holds just the document and that space.
		DocumentModel docParent = session.getParentDocument(doc.getRef());
		DocumentModelList docsList = new DocumentModelListImpl();
		docsList.add(doc);
		docsList.add(docParent);

		// Example: for a document in Dossier A inside EspaceCapi E, the list is [doc, A]; A passes
		// the "Dossier" check, E is fetched and added, and the next pass returns [doc, A, E].
		while(null != docParent){

			if (docParent.getType().equals("EspaceCapi")){
				return Blobs.createBlob(DocUtils.getBreadcrumbJSON(docsList, session), "application/json");
			}else if (!docParent.getType().equals("Dossier")){
				msg = "Parent de type imprévu trouvé: " + docParent.getType() + ". " + NuxeoHelper.displayDocInfos(doc, session.getPrincipal().getName());
				log.error(msg);
				return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
			}
			docParent = session.getParentDocument(docParent.getRef());
			if(null != docParent){
				docsList.add(docParent);
			}
		}
		// Reached when the walk runs out of parents without meeting an "EspaceCapi"; the error
		// then carries an empty message.
		return Blobs.createBlob(DocUtils.getExceptionJSON("500", ""), "application/json");
	}

}
