/*
 * Looks up a document by id under an "Administrator" login and returns its metadata as JSON, but
 * only if the original caller holds "Read" on it. The caller's principal is taken from the
 * incoming session, or from one opened on "repo". A second session, opened after the login,
 * fetches the document and feeds DocUtils, limited by the optional "metadatas". Every failure
 * returns a JSON error blob with code "500". The finally block closes the admin session, then logs
 * out, then closes any session opened here.
 */
package com.galrilix.clade.nuxeo.core.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.core.operation.helper.PerfUtils;
import com.google.common.base.Strings;

import java.security.Principal;
import java.util.Date;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.ws.rs.core.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.Properties;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.runtime.api.Framework;

/**
 * Renvoie les métadonnées d'un document à partir de son identifiant,
 * lu sous le compte Administrator.
 */
@Operation(id = GetDocumentData.ID, category = "DGA_CLADE", label = "Move Doc", description = "Move a specific document to a new destination")
public class GetDocumentData {

	public static final String ID = "DGA_CLADE.GetDocumentData";

	private static final Log log = LogFactory.getLog(GetDocumentData.class);

	@Context
	protected CoreSession session;

	@Param(name = "value")
	protected String docId;

	@Param(name = "metadatas", required = false)
	protected Properties metadatas;

	@Param(name = "repo", required = false)
	protected String repository = "default";

	/**
	 * Kept as a field so the finally block can close it on every path; it stays null when the
	 * login fails before it is opened.
	 */
	private CoreSession sessionAdm = null;

	@OperationMethod
	public Blob run() {

		Date startDate = PerfUtils.startMethod(ID);
		DocumentModel doc = null;
		// Only a session opened here is closed here
		boolean openedHere = false;
		LoginContext loginContext = null;
		try {
			// The caller is taken before the Administrator login, to check its rights on the document
			if (session == null) {
				session = CoreInstance.openCoreSession(repository);
				openedHere = true;
			}
			Principal caller = session.getPrincipal();

			loginContext = Framework.loginAsUser("Administrator");
			loginContext.login();

			// Opened after the login so that the lookup runs with the "Administrator" rights; the
			// check below then applies the caller's principal instead.
			sessionAdm = CoreInstance.openCoreSession(repository);
			if (Strings.isNullOrEmpty(docId)) {
				String msg = "L'identifiant du document doit être valide";
				log.error(msg);
				return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
			}
			doc = sessionAdm.getDocument(new IdRef(docId));
			// A caller without "Read" gets the same message as the generic failure in the catch
			// block below.
			if (!sessionAdm.hasPermission(caller, doc.getRef(), "Read")) {
				String msg = "Erreur de récupération du document ID : " + docId;
				log.error(msg);
				return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
			}
			if(log.isInfoEnabled()){
				log.info("Renvoi des métadonnées du document : " + doc.getTitle());
			}
			return Blobs.createBlob(DocUtils.getDocumentJSON(metadatas, doc, sessionAdm), "application/json");

		} catch (LoginException e) {
			String msg = "Erreur lors de la connexion sous le compte Administrator : " + e.getMessage();
			log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
		} catch (Exception e) {
			String msg = "Erreur de récupération du document ID : " + docId;
			log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
		} finally {
			if (sessionAdm != null) {
				sessionAdm.close();
			}
			if (loginContext != null) {
				try {
					loginContext.logout();
				} catch (LoginException e) {
					log.error("Erreur de logout sous le compte Administrator");
				}
			}
			if (openedHere) {
				session.close();
			}
			// Timing is recorded on every exit, including the early returns inside the try.
			PerfUtils.endMethod(ID, startDate);
		}
	}
}
