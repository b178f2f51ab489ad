/*
 * Holds a repository name, an optional count and a list of raw field maps as an Entity of type
 * clade-type, and writes them out as one JSON string in toString. Entries are added one at a time
 * through addEntry, and their keys are copied unchanged, unlike the renaming done in
 * CladeExemplaires.
 */
package com.galrilix.clade.nuxeo.core.operation.objects;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.nuxeo.client.objects.Entity;

public class CladeType extends Entity {

    public static final String ENTITY_TYPE = "clade-type";

    private String repository;
    private Integer count;
    /**
     * Null until the first addEntry; getEntries returns this live list, so callers that modify it
     * change what toString writes.
     */
    private List<Map<String, Object>> entries;

    public CladeType() {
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

    public void addEntry(Map<String, Object> mapMetas) {
        if (entries == null) {
            entries = Lists.newArrayList();
        }
        entries.add(mapMetas);
    }

    public List<Map<String, Object>> getEntries() {
        return entries;
    }

    @Override
    public String toString() {

        //using the helper class JSONObject
        JSONObject entity = new JSONObject();
        JSONArray entriesArray = new JSONArray();

        entity.put("entity-type", ENTITY_TYPE);
        entity.put("repository", getRepository());
        // The "count" key appears only once a count has been set.
        if (getCount() != null) {
            entity.put("count", getCount());
        }
        
        // No entries means no "entries" key; otherwise each map becomes one JSON object, in the
        // order addEntry received them.
        if (getEntries() != null) {
            for (Map<String, Object> mapMetas : getEntries()) {
                JSONObject metas = new JSONObject();
                Iterator<String> itKeys = mapMetas.keySet().iterator();
                while (itKeys.hasNext()) {
                    String key = itKeys.next();
                    metas.put(key, mapMetas.get(key));
                }
                entriesArray.add(metas);
            }
            entity.put("entries", entriesArray);
        }
        return entity.toString();
    }

}
