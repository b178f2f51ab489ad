/*
 * Carries a single document count for a repository and renders it as a "clade-count-documents"
 * JSON string. Callers set count and repository through their setters before calling toString.
 */
package com.galrilix.clade.nuxeo.core.operation.objects;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.client.objects.Entity;

/**
 * Permet de stocker un nombre de documents.
 */
public class CladeCountDocuments extends Entity {

    private static final Log log = LogFactory.getLog(CladeCountDocuments.class);

    // **************************************************************
    // Attributs
    // **************************************************************
    public static final String ENTITY_TYPE = "clade-count-documents";

    private String repository;

    /**
     * Null means no count is known; toString then leaves out the "count" key instead of writing 0.
     */
    private Long count = null;

    /**
     * Constructeur
     */
    public CladeCountDocuments() {
        super(ENTITY_TYPE);
    }

    public String getRepository() {
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }



    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }


    /**
     * {
     *   "entity-type": "clade-count-documents",
     *   "repository": "default",
     *   "count": 10,
     * }
     */
    public String toString() {

        JSONObject entity = new JSONObject();

        entity.put("entity-type", ENTITY_TYPE);
        entity.put("repository", getRepository());

        // A count of 10 gives
        // {"entity-type":"clade-count-documents","repository":"default","count":10}, while a null
        // count gives only the first two keys.
        if ( getCount() != null ) {
            entity.put("count", getCount());
        }

        return entity.toString();
    }

}
