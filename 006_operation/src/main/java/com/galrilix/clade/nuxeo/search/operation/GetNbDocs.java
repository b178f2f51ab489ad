/*
 * Counts the documents of types DocNumerique, Dossier, NoticeBib and NoticeAut that lie below the
 * input document's path. run first checks that the current principal has ReadProperties on the
 * input document. It then builds an NXQL path query in createQuery and passes it, with limit,
 * count and repository settings, to the operation identified by GetCountDocument.ID, returning
 * that operation's blob. A denied permission or a caught exception becomes a JSON error blob
 * instead of a thrown error.
 */
package com.galrilix.clade.nuxeo.search.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.core.operation.helper.PerfUtils;
import com.galrilix.clade.nuxeo.helper.NuxeoHelper;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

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
import org.nuxeo.ecm.core.api.NuxeoPrincipal;

/**
 * Get the number of documents in a given container.
 */
@Operation(id = GetNbDocs.ID, category = "DGA_CLADE", label = "Get Number of Docs", description = "Get the number of documents in a given container")
public class GetNbDocs {

	public static final String ID = "DGA_CLADE.GetNbDocs2";
	private static final Log log = LogFactory.getLog(GetNbDocs.class);

	@Context
	protected CoreSession session;

	@Param(name = "value")
	protected DocumentModel doc;

	/**
	 * The number of lines to return in the JSON response (if request works !).
	 */
	@Param(name = "limit", required = false)
	protected String limit = "1000";

	@Param(name = "repo", required = false)
	protected String repository = "default";

	private NuxeoPrincipal principal;

	@OperationMethod
	public Blob run() {
		Date startDate = PerfUtils.startMethod(ID);
		if (session == null) {
			// Falls back to the session carried by the input document when none was injected; no
			// session is opened here, so none is closed.
			session = doc.getCoreSession();
		}
		principal = (NuxeoPrincipal) session.getPrincipal();
		try {
			// Vérification de la permission
			if (!session.hasPermission(principal, doc.getRef(),
					"ReadProperties")) {
				String msg = "L'utilisateur courant n'a pas les droits de lecture sur le document parent. Accès impossible au contenu du document : "
						+ doc.getTitle();
				log.error(msg);
				// A denied read produces a JSON error with code "500" instead of an exception, so
				// the caller still receives a blob.
				return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg),
						"application/json");
			}

			StringBuilder query = createQuery();
			// The keys are the parameter names handed to the delegated count operation. count is
			// forced to true, and limit is passed through as the raw string, "1000" by default.
			Map<String, Object> map = Maps.newHashMap();
			map.put("query", query.toString());
			map.put("queryType", "NXQL");
			map.put("limit", limit);
			map.put("count", true);
			map.put("repo", repository);
			// The result is cast to Blob; a non-Blob result would raise ClassCastException, which
			// the catch below turns into an error JSON.
			return (Blob) NuxeoHelper.runOperation(session, null,
					GetCountDocument.ID, map);
		} catch (Exception e) {
			String msg = "Erreur inconnue lors de la récupération d nombre de documents : "
					+ e.getMessage();
			log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg),
					"application/json");
		} finally {
			PerfUtils.endMethod(ID, startDate);
		}
	}

	/**
	 * Construit la requête de recherche des éléments contenus dans un dossier.
	 */
	private StringBuilder createQuery() {
		StringBuilder query = new StringBuilder();
		// Only the four listed types are counted, and STARTSWITH matches documents below the path
		// at any depth.
		query.append("SELECT * FROM DocNumerique, Dossier, NoticeBib, NoticeAut WHERE ecm:path STARTSWITH '");
		String path = doc.getPathAsString();
		// Backslashes are doubled before quotes are escaped; in the other order, the backslash
		// added before each quote would itself be doubled. For example, /ws/L'an becomes /ws/L\'an
		// inside the literal.
		query.append(path == null ? null : path.replace("\\", "\\\\")
				.replace("'", "\\'"));
		query.append("'");

		// The guard avoids building the log string when INFO logging is off.
		if (log.isInfoEnabled()) {
			log.info("Requête de récupération des enfants du document parent "
					+ doc.getTitle() + " : " + query.toString());
		}
		return query;
	}

}
