package com.galrilix.clade.nuxeo.helper;

import org.nuxeo.ecm.core.query.sql.NXQL;

/**
 * Morceaux de requêtes NXQL partagés par les recherches.
 */
public final class QueryHelper {

	/** Visibilités qui rendent un document visible de tous */
	public static final String VISIBILITE_PUBLIC = "Public";

	public static final String VISIBILITE_DROIT_EN_CONNAITRE = "Droit d'en connaitre";

	private QueryHelper() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Condition NXQL qui conserve les documents de visibilité "Public" ou "Droit d'en connaitre",
	 * comme le post-traitement des recherches.
	 */
	public static String getVisibiliteClause() {
		return "clc:visibilite/* IN (" + NXQL.escapeString(VISIBILITE_PUBLIC) + ", "
				+ NXQL.escapeString(VISIBILITE_DROIT_EN_CONNAITRE) + ")";
	}
}
