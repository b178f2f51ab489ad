package com.galrilix.clade.nuxeo.helper;

import java.io.IOException;
import java.util.Map;

import net.sf.json.JSONObject;

import org.nuxeo.common.utils.Path;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.api.repository.RepositoryManager;
import org.nuxeo.runtime.api.Framework;

/**
 * Outils d'accès à la plateforme : sessions, espaces, opérations.
 */
public final class NuxeoHelper {

	private NuxeoHelper() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Ouvre une session sur le dépôt par défaut pour l'utilisateur courant.
	 */
	public static CoreSession getSession() {
		RepositoryManager repositoryManager = Framework.getService(RepositoryManager.class);
		return CoreInstance.openCoreSession(repositoryManager.getDefaultRepositoryName());
	}

	/**
	 * Espace de capitalisation du document, lu avec la session du document.
	 */
	public static DocumentModel getDocumentEspace(DocumentModel doc) {
		return getDocumentEspace(doc.getCoreSession(), doc);
	}

	/**
	 * Espace de capitalisation du document : l'ancêtre de profondeur 2 (sous le domaine), s'il est
	 * de type EspaceCapi, sinon null.
	 */
	public static DocumentModel getDocumentEspace(CoreSession session, DocumentModel doc) {
		Path docPath = doc.getPath();
		if (docPath.segmentCount() > 2) {
			DocumentModel espace = session.getDocument(new PathRef(docPath.uptoSegment(2).toString()));
			if ("EspaceCapi".equals(espace.getType())) {
				return espace;
			}
		}
		return null;
	}

	/**
	 * Description d'un document pour les messages.
	 */
	public static String displayDocInfos(DocumentModel doc, String user) {
		return doc.getTitle() + " [" + doc.getType() + "] (" + doc.getId() + ") " + doc.getPathAsString()
				+ " - utilisateur : " + user;
	}

	/**
	 * Exécute une opération Automation avec l'entrée et les paramètres donnés.
	 */
	public static Object runOperation(CoreSession session, Object input, String id, Map<String, Object> params)
			throws Exception {
		AutomationService automationService = Framework.getService(AutomationService.class);
		OperationContext ctx = new OperationContext(session);
		ctx.setInput(input);
		return automationService.run(ctx, id, params);
	}

	/**
	 * Lit le texte JSON d'un blob.
	 */
	public static JSONObject getJSONObjectFromBlob(Blob blob) throws IOException {
		return JSONObject.fromObject(blob.getString());
	}
}
