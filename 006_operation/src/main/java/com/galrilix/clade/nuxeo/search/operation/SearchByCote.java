/*
 * Searches ExplBib documents whose clx:vk value compares with a given cote under one of four
 * operators, sorted on clx:vk, through the Elasticsearch service. run opens a session on the
 * requested repository only when none is injected, validates the operator, builds the NXQL string,
 * runs it with the limit, and serializes the hits with DocUtils.getExemplairesJSON. Unparseable
 * queries and any other exception yield a JSON error blob. The finally block closes a session
 * opened here and records timing.
 */
package com.galrilix.clade.nuxeo.search.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.core.operation.helper.PerfUtils;

import java.util.Date;

import javax.ws.rs.core.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.query.QueryParseException;
import org.nuxeo.elasticsearch.api.ElasticSearchService;
import org.nuxeo.elasticsearch.query.NxQueryBuilder;
import org.nuxeo.runtime.api.Framework;

@Operation(id = SearchByCote.ID, category = "DGA_CLADE", label = "Search by cote", description = "Search document based on a cote proximity")
public class SearchByCote {

	public static final String ID = "DGA_CLADE.SearchByCote";
	private static final Log log = LogFactory.getLog(SearchByCote.class);

	@Context
	protected CoreSession session;

	protected ElasticSearchService ess;

	/**
	 * The allowed values are declared on the parameter and checked again in run before the
	 * operator is spliced unquoted into the query.
	 */
	@Param(name = "operator", values = { LOWER_THAN, LOWER_THAN_OR_EQUAL,
			GREATER_THAN, GREATER_THAN_OR_EQUAL })
	protected String operator;

	@Param(name = "cote")
	protected String cote;

	@Param(name = "limit", required = false)
	protected long limit = 1000;

	@Param(name = "ascOrder", required = false)
	protected boolean ascOrder = true;

	@Param(name = "repo", required = false)
	protected String repository = "default";

	public static final String LOWER_THAN = "<";
	public static final String LOWER_THAN_OR_EQUAL = "<=";
	public static final String GREATER_THAN = ">";
	public static final String GREATER_THAN_OR_EQUAL = ">=";

	@OperationMethod
	public Blob run() {
		Date startDate = PerfUtils.startMethod(ID);
		StringBuilder query = new StringBuilder();

		// Initialisation de la session Nuxeo
		boolean openedHere = session == null;
		if (openedHere) {
			// The session is opened on the repo parameter, "default" unless given, and openedHere
			// marks it as owned by this call.
			session = CoreInstance.openCoreSession(repository);
		}
		// The service is looked up on every call and kept in the ess field.
		ess = Framework.getService(ElasticSearchService.class);
		try {
			if (!LOWER_THAN.equals(operator)
					&& !LOWER_THAN_OR_EQUAL.equals(operator)
					&& !GREATER_THAN.equals(operator)
					&& !GREATER_THAN_OR_EQUAL.equals(operator)) {
				// The generic handler below catches this exception, so an unknown operator yields
				// an error JSON carrying this message.
				throw new IllegalArgumentException("Opérateur non valide : "
						+ operator);
			}
			// With operator "<=", cote "B'12" and ascOrder true, the result is SELECT * FROM
			// ExplBib WHERE clx:vk <= 'B\'12' AND ... ORDER BY clx:vk ASC.
			query.append("SELECT * FROM ");
			query.append("ExplBib");
			query.append(" WHERE ");
			query.append("clx:vk");
			query.append(" ");
			query.append(operator);
			query.append(" '");
			// Échappement de la cote dans le littéral NXQL
			query.append(cote == null ? null : cote.replace("\\", "\\\\")
					.replace("'", "\\'"));
			query.append("' AND ");
			// Hidden documents, checked-in versions and documents in the deleted lifecycle state
			// are excluded from the results.
			query.append("ecm:mixinType != 'HiddenInNavigation' AND ecm:isCheckedInVersion = 0 AND ecm:currentLifeCycleState != 'deleted'");

			query.append(" ORDER BY ");
			query.append("clx:vk");
			query.append(" ");
			if (!ascOrder) {
				query.append("DESC");
			} else {
				query.append("ASC");
			}

			if (log.isInfoEnabled()) {
				log.info("Requête de récupération des exemplaires : "
						+ query.toString());
			}

			NxQueryBuilder nxQuery = new NxQueryBuilder(session).nxql(query
					.toString());

			// The long limit is narrowed to int for NxQueryBuilder.
			nxQuery.limit((int) limit);
			DocumentModelList exemplaires = ess.query(nxQuery);
			return Blobs.createBlob(DocUtils.getExemplairesJSON(exemplaires, session),
					"application/json");
		} catch (QueryParseException e) {
			// The message reports the built query text rather than the exception message, so the
			// log shows exactly what failed to parse.
			String msg = "La requête n'est pas valide : " + query.toString();
			log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg),
					"application/json");
		} catch (Exception e) {
			String msg = "Erreur inconnue lors de la recherche : "
					+ e.getMessage();
			log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg),
					"application/json");
		} finally {

			// Runs on every path, including after an error JSON has been built; an injected
			// session stays open for its owner.
			if (openedHere) {
				session.close();
			}
			PerfUtils.endMethod(ID, startDate);
		}
	}
}
