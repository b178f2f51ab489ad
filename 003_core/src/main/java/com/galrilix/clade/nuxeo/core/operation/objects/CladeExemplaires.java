/*
 * Collects a repository name, optional total and page counts and a list of CladeExemplaire entries
 * as an Entity of type clade-exemplaires, then serializes them in toString. Unlike
 * CladeExemplaire.toString, each entry's map is read directly here and every key passes through
 * transformKey, so the JSON uses renamed field names. Callers set the fields and add entries
 * before calling toString.
 */
package com.galrilix.clade.nuxeo.core.operation.objects;

import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.nuxeo.client.objects.Entity;

public class CladeExemplaires extends Entity {
    public static final String ENTITY_TYPE = "clade-exemplaires";

    private String repository;
    /**
     * A null count means none was set; addStandardData then omits the matching key instead of
     * writing a value.
     */
    private Long count = null;
    private Long countPage = null;
    private List<CladeExemplaire> entries;

    public CladeExemplaires() {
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

    public Long getCountPage() {
        return countPage;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public void setCountPage(Long countPage) {
        this.countPage = countPage;
    }

    public List<CladeExemplaire> getEntries() {
        return entries;
    }

    public void setEntries(List<CladeExemplaire> entries) {
        this.entries = entries;
    }

    /**
     * Creates the list on first use; after setEntries, entries are appended to the very list the
     * caller passed in.
     */
    public void addEntry(CladeExemplaire cladeExemplaire) {
        if (getEntries() == null) {
            entries = Lists.newArrayList();
        }
        entries.add(cladeExemplaire);
    }

    @Override
    public String toString() {

        //using the helper class JSONObject
        JSONObject entity = new JSONObject();
        JSONArray entriesArray = new JSONArray();

        addStandardData(entity);

        // A null list drops "entries", but an empty list set through setEntries still writes
        // "entries" as an empty array.
        if (getEntries() != null) {
            for (CladeExemplaire cladeExemplaire : getEntries()) {
                Map<String, Object> mapMetas = cladeExemplaire.getMapData();
                JSONObject metas = new JSONObject();
                Iterator<String> itKeys = mapMetas.keySet().iterator();
                while (itKeys.hasNext()) {
                    String key = itKeys.next();
                    // If two keys rename to the same name, such as "clx:uid" and "parentUid" both
                    // giving "uid", put overwrites, so the one met later in map iteration wins.
                    metas.put(transformKey(key), mapMetas.get(key));
                }
                entriesArray.add(metas);
            }
            entity.put("entries", entriesArray);
        }
        return entity.toString();
    }

    /**
     * Each replaceAll acts on every occurrence anywhere in the key, in this order: "clx:bibnumber"
     * first loses its prefix to give "bibnumber", then becomes "biblionumber".
     */
    private String transformKey(String key) {

        key = key.replaceAll("clx:", "");
        key = key.replaceAll("bibnumber", "biblionumber");
        key = key.replaceAll("parentUid", "uid");
        return key;
    }

    private void addStandardData(JSONObject entity) {
        entity.put("entity-type", ENTITY_TYPE);
        entity.put("repository", getRepository());
        if (getCount() != null) {
            entity.put("count", getCount());
        }
        if (getCountPage() != null) {
            entity.put("count-page", getCountPage());
        }
    }
}
