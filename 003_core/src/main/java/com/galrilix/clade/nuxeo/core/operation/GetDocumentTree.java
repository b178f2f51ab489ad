/*
 * Lists the direct children of a folderish document and returns them as a JSON blob built by
 * DocUtils, restricted to the optional "metadatas". Input that is not a folder gets a JSON error
 * with code "500".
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
import org.nuxeo.ecm.automation.core.util.Properties;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;

@Operation(id = GetDocumentTree.ID, category = "DGA_CLADE", label = "Get document's tree", description = "Get document's tree")
public class GetDocumentTree {

	public static final String ID = "DGA_CLADE.GetDocumentTree";

	private static final Log log = LogFactory.getLog(GetDocumentTree.class);

	@Context
	protected CoreSession session;

	@Param(name = "depth", required = false)
	protected String depth = "0";

	@Param(name = "metadatas", required = false)
	protected Properties metadatas;

	@Param(name = "value")
	protected DocumentModel doc;

	@OperationMethod
	public Blob run() {

		if (session == null){
			session = doc.getCoreSession();
		}

		String msg = "";
		if (!doc.isFolder()) {

			msg = "Document parent non conforme. Création impossible du document : " + NuxeoHelper.displayDocInfos(doc, session.getPrincipal().getName());
			log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
		}

		// The query keeps only visible, live children. It drops documents with the
		// HiddenInNavigation facet, proxies, checked-in versions and those in the "deleted" state.
		// Sorting by primary type descending, then title ascending, groups children by type name
		// in reverse alphabetical order, each group ordered by title.
		DocumentModelList docChilds = session.query("SELECT * FROM Document WHERE ecm:parentId = '" + doc.getId() + "' "
				+ "AND ecm:mixinType != 'HiddenInNavigation' "
				+ "AND ecm:isProxy = 0 "
				+ "AND ecm:isCheckedInVersion = 0 "
				+ "AND ecm:currentLifeCycleState != 'deleted' "
				+ "ORDER BY ecm:primaryType DESC, dc:title ASC");

		return Blobs.createBlob(DocUtils.getDocumentsJSON(metadatas, docChilds, session), "application/json");
	}

}
