/*
 * A list of metadata values for autocompletion, serialised by toString into a JSON object. The
 * "count" key is written only when count is set, and the "entries" key only when the list is set.
 * An empty list is still written as [].
 */
package com.galrilix.clade.nuxeo.core.operation.objects;

import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.nuxeo.client.objects.Entity;

/**
 * Permet de stocker les valeurs d'une métadonnée (autocomplétion).
 */
public class CladeMetadatas extends Entity {

	public static final String ENTITY_TYPE = "clade-metadatas";

	private String repository;

	/**
	 * Integer rather than int, so that null can mean "leave count out".
	 */
	private Integer count;

	private List<String> entries;

	/**
	 * Constructeur
	 */
	public CladeMetadatas() {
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

	public List<String> getEntries() {
		return entries;
	}

	public void setEntries(List<String> entries) {
		this.entries = entries;
	}

	/**
	 * Génère un objet JSON
	 * 
	 * <pre>
	 * { "entity-type": "clade-metadatas", "repository": "default", "count": 2, "entries": ["a", "b"] }
	 * </pre>
	 */
	public String toString() {
		JSONObject entity = new JSONObject();
		// A new array is built on each call and filled from the list in its order.
		JSONArray entriesArray = new JSONArray();
		entity.put("entity-type", ENTITY_TYPE);
		entity.put("repository", getRepository());
		// Left out when null, not written as 0.
		if (getCount() != null) {
			entity.put("count", getCount());
		}
		// A null list writes no "entries" key; an empty list writes an empty array.
		if (getEntries() != null) {
			for (String value : getEntries()) {
				entriesArray.add(value);
			}
			entity.put("entries", entriesArray);
		}
		return entity.toString();
	}
}
