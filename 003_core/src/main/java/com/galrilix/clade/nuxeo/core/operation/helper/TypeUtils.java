package com.galrilix.clade.nuxeo.core.operation.helper;

import joptsimple.internal.Strings;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.query.sql.NXQL;

public class TypeUtils {

	private static final Log log = LogFactory.getLog(TypeUtils.class);

	private static final String CONFIGURATION = "Configuration";

	private TypeUtils() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Returns /Configuration, creating it at the root when the lookup throws. Any exception, not
	 * only not-found, leads to the creation attempt.
	 */
	public static DocumentModel getOrCreateConfiguration(CoreSession session) {
		DocumentModel config;

		// Vérification de l'existence du dossier
		try {
			config = session.getDocument(new PathRef("/" + CONFIGURATION));
		} catch (Exception e) {

			// Création du doc "Configuration"
			config = session.createDocumentModel("/", CONFIGURATION, CONFIGURATION);
			config.setPropertyValue("dc:title", CONFIGURATION);
			config = session.createDocument(config);
		}

		return config;
	}

	/**
	 * Permet de récupérer un type générique
	 *
	 * @param config
	 * @param type
	 * @param portal
	 * @return
	 */
	public static DocumentModel getGenericType(DocumentModel config, String type, String portal) {

		// The method returns the first child that matches, or null. The query sets no order, so
		// when several children match, which one is returned is unspecified.
		DocumentModel configType = null;

		CoreSession session = config.getCoreSession();

		StringBuilder query = new StringBuilder();

		query.append("SELECT * FROM Document WHERE ecm:parentId = '");
		query.append(config.getId());
		query.append("' AND cft:type = '");
		// A null type or portal stays null after escape and is appended as the text "null".
		query.append(escape(type));
		query.append("' AND cft:portal = '");
		query.append(escape(portal));
		query.append("'");

		if (log.isDebugEnabled())
			log.debug("Requête de récupération du type générique : " + query.toString());

		// Execution de la requête
		DocumentModelList docChilds = session.query(query.toString());

		// Si au moins un document
		if (!docChilds.isEmpty())
			configType = docChilds.get(0);

		return configType;
	}

	/**
	 * Permet de récupérer un type de contenu selon les paramètres passés Les types
	 * configurés sont situés dans le type "Configuration" sous la racine du
	 * domaine
	 *
	 * @param session
	 * @param type
	 * @param portal
	 * @return
	 */
	public static DocumentModelList getGenericType(CoreSession session, String type, String portal) {

		StringBuilder query = new StringBuilder();

		// Valeurs par défaut
		if (Strings.isNullOrEmpty(type))
			type = "%";

		if (Strings.isNullOrEmpty(portal))
			portal = "%";

		// Requête
		query.append("SELECT * FROM ConfigType WHERE cft:type LIKE '");
		query.append(escape(type));
		query.append("' AND cft:portal LIKE '");
		query.append(escape(portal));
		// ASC applies only to cft:type. cft:portal uses the default ascending order.
		query.append("' ORDER BY cft:portal, cft:type ASC");

		if (log.isDebugEnabled())
			log.debug("Requête de récupération des types génériques : " + query);

		// Execution de la requête
		return session.query(query.toString());

	}

	/**
	 * Échappe une valeur insérée entre quotes dans une requête NXQL
	 */
	private static String escape(String value) {
		// Escapes only the inside of the literal. Callers add the surrounding quotes themselves.
		return value == null ? null : NXQL.escapeStringInner(value);
	}
}
