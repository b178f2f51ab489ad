/*
 * Wraps one caller-supplied map of field values and renders it as a flat JSON object; the map is
 * kept by reference, so later changes to it show in both getMapData and toString.
 */
package com.galrilix.clade.nuxeo.core.operation.objects;

import java.util.Iterator;
import java.util.Map;

import net.sf.json.JSONObject;

public class CladeExemplaire {

    private Map<String, Object> mapData;

    public CladeExemplaire(Map<String, Object> map) {
        mapData = map;
    }

    public Map<String, Object> getMapData() {
        return mapData;
    }

    @Override
    public String toString() {
        //using the helper class JSONObject
        JSONObject entity = new JSONObject();
        // A null map yields an empty object, "{}".
        if (getMapData() != null) {
            Iterator<String> itKeys = getMapData().keySet().iterator();
            while (itKeys.hasNext()) {
                String key = itKeys.next();
                entity.put(key, getMapData().get(key));
            }
        }
        return entity.toString();
    }
}
