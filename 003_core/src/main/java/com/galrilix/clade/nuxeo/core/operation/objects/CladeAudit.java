/*
 * Collects audit log entries as metadata maps and writes them, with the repository and a count, as
 * a "clade-audit" JSON string. The "entries" array keeps the list order. Entries are added one at
 * a time through addEntry, which creates the list on first use, or replaced all at once by
 * setEntries. toString iterates the list without a null check, so one of these must be called
 * first.
 */
package com.galrilix.clade.nuxeo.core.operation.objects;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.nuxeo.client.objects.Entity;

/**
 * Permet de stocker des données correspondants au résultat des operations
 * NUXEO ...
 */
public class CladeAudit extends Entity {

	public static final String ENTITY_TYPE = "clade-audit";

	private String repository;

	/**
	 * Starts at 0 and is written to the JSON as it stands. Nothing here ties it to the number of
	 * entries, so callers set it themselves.
	 */
	private Integer count = 0;

	private List<Map<String, Object>> entries;

	/**
	 * Constructeur
	 */
	public CladeAudit() {		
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

	public List<Map<String, Object>> getEntries() {
		return entries;
	}

	public void setEntries(List<Map<String, Object>> entries) {
		
		this.entries = entries;
	}

	public void addEntry(Map<String, Object> mapMetas) {
		
		if ( entries == null ) {
			entries = Lists.newArrayList();
		}
		entries.add(mapMetas);

	}

	/**
	 * Génère un objet JSON
	 * 
	 * <pre>
	 * {
	 *    "entity-type":"clade-audit",
	 *    "repository":"default",
	 *    "entries":[
	 *       {
	 *          "id":"db974f36-44e9-4830-9595-159bdd4e8c55",
	 *          "eventId":"aclCreated",
	 *          "docUUID":"788dc051-6747-4338-8f4f-6dca174c9ded",
	 *          "eventDate":"2019-10-31T08:54:17.166Z",
	 *          "principalName":"Administrator",
	 *          "category":"eventDocumentCategory",
	 *          "comment":"/mnt/docker/clade-nuxeo/nuxeo/document/66d2e8eb-e412-456c-a3b4-417ca1835a42",
	 *          "docPath":"/Ministères du QCD",
	 *          "repoId":"c1c740c4-a72a-4748-ba3f-615c1a4ba067",
	 *          "docLifeCycle":"project",
	 *          "logDocType":"ArrayList"
	 *       }
	 *    ]
	 * }
	 * </pre>
	 */
	public String toString() {
		
		JSONObject entity = new JSONObject();
		JSONArray entriesArray = new JSONArray();

		entity.put("entity-type", "clade-audit");
		entity.put("repository", getRepository());
		entity.put("count", getCount());

		// Each map yields one JSON object in the array; a map with no keys yields an empty object
		// {}.
		for ( Map<String, Object> mapMetas : getEntries() ) {
			JSONObject metas = new JSONObject();

			Iterator<String> itKeys = mapMetas.keySet().iterator();
			while ( itKeys.hasNext() ) {
				String key = itKeys.next();
				// Accumulate throws exception if value is null
				metas.put(key, mapMetas.get(key));
			}
			entriesArray.add(metas);
		}
		entity.put("entries", entriesArray);
		return entity.toString();
	}

}
