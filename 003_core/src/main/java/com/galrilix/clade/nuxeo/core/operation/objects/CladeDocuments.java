/*
 * Builds a "clade-documents" JSON string for a list of documents: a repository, up to four
 * optional counters, an "entries" array of per-document metadata maps and an "aggregates" array of
 * maps describing aggregate results. Entries and aggregates are added one at a time through
 * addEntry and addAggregate, which create their list on first use, or set all at once through the
 * setters. toString writes the fixed keys and counters through addStandardData, then each list in
 * order, passing String values of every map through JsonCustomStringValueProcessor.
 */
package com.galrilix.clade.nuxeo.core.operation.objects;

import com.galrilix.clade.nuxeo.core.json.JsonCustomStringValueProcessor;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.client.objects.Entity;

/**
 * Permet de stocker des métadonnees.
 */
public class CladeDocuments extends Entity {

	private static final Log log = LogFactory.getLog(CladeDocuments.class);

	// **************************************************************
	// Attributs
	// **************************************************************
	public static final String ENTITY_TYPE = "clade-documents";

	private String repository;

	/**
	 * The four counters start as null, and each is written only once it has been set. A caller
	 * that never sets countPage gets no "count-page" key.
	 */
	private Long count = null;

	private Integer countPage = null;

	private Integer countF = null;

	private Integer countD = null;

	/**
	 * Declared as ArrayList, so setEntries and setAggregates cast their argument and accept only
	 * ArrayList instances, such as the lists Guava's Lists.newArrayList returns; any other List
	 * type fails with a ClassCastException.
	 */
	private ArrayList<Map<String, Object>> entries;

	private ArrayList<Map<Object, Object>> aggregates;

	/**
	 * Constructeur
	 */
	public CladeDocuments() {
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

	public Integer getCountPage() {
		return countPage;
	}

	public Integer getCountF() {
		return countF;
	}

	public Integer getCountD() {
		return countD;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public void setCountPage(Integer countPage) {
		this.countPage = countPage;
	}

	/**
	 * Written under "count-folder" in the JSON; setCountD likewise feeds "count-doc".
	 */
	public void setCountF(Integer count) {
		this.countF = count;
	}

	public void setCountD(Integer count) {
		this.countD = count;
	}

	public List<Map<String, Object>> getEntries() {
		return entries;
	}

	public void setEntries(List<Map<String, Object>> entries) {

		this.entries = (ArrayList<Map<String, Object>>) entries;
	}

	public void addEntry(Map<String, Object> mapMetas) {
		if ( entries == null ) {
			entries = Lists.newArrayList();
		}
		entries.add(mapMetas);
	}

	public List<Map<Object, Object>> getAggregates() {
		return aggregates;
	}

	public void setAggregates(List<Map<Object, Object>> aggregates) {
		this.aggregates = (ArrayList<Map<Object, Object>>) aggregates;
	}

	public void addAggregate(Map<Object, Object> mapAggregate) {
		if ( aggregates == null ) {
			aggregates = Lists.newArrayList();
		}
		aggregates.add(mapAggregate);

	}

	/**
	 * { "entity-type": "clade-documents", "repository": "default", "count": 10,
	 * "entries": [ { "dc:lastContributor": "Administrator", "dc:contributors": [
	 * "Administrator" ], "state": "deleted", "id":
	 * "edc3a3cf-7ff3-4be8-bd02-96cb8ae8ecb2", "dc:valid": "2019-11-08T08:08:42.889Z",
	 * "dc:source": "", "hd:date_depart": "2019-11-12", "dc:title":
	 * "GALILEO-30BIS-P4-R4-20191030,170133.pdf", "dc:type": [ "Document" ], "uid":
	 * "edc3a3cf-7ff3-4be8-bd02-96cb8ae8ecb2", "@type": "CladeDocument" } ],
	 * "aggregates": [ { "id": "pdi", "uniqueValues": [ "error", "test" ] } ] }
	 * 
	 * Ne prend pas en compte les parametres translations et enrichissements
	 */
	public String toString() {

		JSONObject entity = new JSONObject();
		JSONArray entriesArray = new JSONArray();
		JSONArray aggArray = new JSONArray();

		JsonConfig config = new JsonConfig();
		config.registerJsonValueProcessor(String.class, new JsonCustomStringValueProcessor());

		addStandardData(entity);

		// A null list leaves out "entries" entirely, whereas an empty list still writes
		// "entries":[]; the same holds for "aggregates" below.
		if ( getEntries() != null ) {
			for ( Map<String, Object> mapMetas : getEntries() ) {
				JSONObject metas = new JSONObject();
				// accumulateAll copies every key of the map into a fresh object, giving one object
				// per document in list order.
				metas.accumulateAll(mapMetas, config);

				entriesArray.add(metas);
			}
			entity.put("entries", entriesArray);
		}

		if ( getAggregates() != null ) {

			for ( Map<Object, Object> mapAggregates : getAggregates() ) {

				JSONObject agg = new JSONObject();
				agg.accumulateAll(mapAggregates, config);
				aggArray.add(agg);
			}
			if ( log.isInfoEnabled() ) {
				// When info logging is enabled, every serialization that has aggregates writes the
				// whole array to the log.
				log.info("Aggregates array : " + aggArray);
			}
			entity.put("aggregates", aggArray);
		}
		return entity.toString();
	}

	private void addStandardData(JSONObject entity) {
		entity.put("entity-type", ENTITY_TYPE);
		// In json-lib, putting a null value removes the key, so a missing repository yields no
		// "repository" key rather than a null value.
		entity.put("repository", getRepository());
		if ( getCount() != null ) {
			entity.put("count", getCount());
		}
		if ( getCountPage() != null ) {
			entity.put("count-page", getCountPage());
		}

		if ( getCountF() != null ) {
			entity.put("count-folder", getCountF());
		}

		if ( getCountD() != null ) {
			entity.put("count-doc", getCountD());
		}
	}

}
