/*
 * Carries one repository name, a count and a growing list of CladeEspaceCapi items as a client
 * Entity of type clade-espaces-capi, and renders them as a JSON string in toString. Callers fill
 * it through the setters and addEspace first, because toString reads all three fields at the
 * moment it runs.
 */
package com.galrilix.clade.nuxeo.core.operation.objects;

import com.google.common.collect.Lists;

import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.nuxeo.client.objects.Entity;

public class CladeEspacesCapi extends Entity {
    public static final String ENTITY_TYPE = "clade-espaces-capi";

    private String repository;
    private Integer count;
    /**
     * Stays null until the first addEspace call, so getListEspaces returns null for an object that
     * never received a space.
     */
    private List<CladeEspaceCapi> listEspaces;

    public CladeEspacesCapi() {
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

    public void addEspace(CladeEspaceCapi espaceCapi) {
        if (listEspaces == null) {
            listEspaces = Lists.newArrayList();
        }
        listEspaces.add(espaceCapi);
    }

    public List<CladeEspaceCapi> getListEspaces() {
        return listEspaces;
    }

    @Override
    public String toString() {

        //using the helper class JSONObject
        JSONObject entity = new JSONObject();
        JSONArray entriesArray = new JSONArray();

        entity.put("entity-type", ENTITY_TYPE);
        entity.put("repository", getRepository());
        entity.put("count", getCount());

        // With no spaces, whether the list is null or empty, the "entries" key is left out
        // entirely rather than written as an empty array.
        if (listEspaces != null && !listEspaces.isEmpty()) {
            for (CladeEspaceCapi espaceCapi : listEspaces) {
                JSONObject espace = new JSONObject();
                // Each space becomes an object with four keys whose values come straight from the
                // item's getters, and the array keeps the order in which addEspace was called.
                espace.put("id", espaceCapi.getId());
                espace.put("path", espaceCapi.getPath());
                espace.put("title", espaceCapi.getTitle());
                espace.put("original", espaceCapi.isOriginal());

                entriesArray.add(espace);
            }
            entity.put("entries", entriesArray);
        }

        return entity.toString();
    }
}
