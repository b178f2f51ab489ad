/*
 * Holds one document's metadata map with its repository and an optional count, and toString writes
 * them as a "clade-document" JSON string. When the entry is written, String values in the map go
 * through JsonCustomStringValueProcessor.
 */
package com.galrilix.clade.nuxeo.core.operation.objects;

import com.galrilix.clade.nuxeo.core.json.JsonCustomStringValueProcessor;

import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

import org.nuxeo.client.objects.Entity;

/**
 * Permet de stocker des données d'un document
 */
public class CladeDocument extends Entity {

	public static final String ENTITY_TYPE="clade-document";

	private String repository; 

	private Integer count;

	/**
	 * Typed as HashMap, so setEntry accepts only HashMap instances; any other Map implementation
	 * fails the cast with a ClassCastException.
	 */
	private HashMap<String, Object> entry;
	
	/**
	 * Constructeur
	 */
	public CladeDocument() {
		
		super(ENTITY_TYPE);

	}


	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public Map<String, Object> getEntry() {
		return entry;
	}

	public void setEntry(Map<String, Object> entry) {
		
		this.entry = (HashMap<String, Object>) entry;

	}

	/**
	 * Génère un objet JSON
	 * <pre>
	 * { "entity-type": "clade-document",
	 *   "repository": "default",
	 *   "count": 1,
	 *   "entry": {
	 *       "uid": "1877ee3b-495d-4cca-8111-1da1b3033d9e",
	 *       "path": "/domain/supernodemac",
	 *       "type": "Document",
	 *       "state": "project",
	 *       "parentId": "",
	 *       "isCheckedOut": false,
	 *       "isVersion": true,
	 *       "isFolder": false,
	 *       "repositoryId": "c1c740c4-a72a-4748-ba3f-615c1a4ba067"
	 * } }
	 * </pre>
	 */
	public String toString() {
		JSONObject entity = new JSONObject();
		JSONObject metas = new JSONObject();

		entity.put("entity-type", ENTITY_TYPE);

		entity.put("repository", getRepository());
		
		// A null count leaves out the "count" key, just as a null entry leaves out "entry".
		if (getCount() != null)
			entity.put("count", getCount());

		JsonConfig config = new JsonConfig();
		// The processor is registered for String only, so values of other types in the entry are
		// converted by json-lib's default rules.
		config.registerJsonValueProcessor(String.class, new JsonCustomStringValueProcessor());

		if ( getEntry() != null ) {
			
			metas.accumulateAll(getEntry(), config);
			entity.put("entry", metas);
		}

		return entity.toString();
	}

}
