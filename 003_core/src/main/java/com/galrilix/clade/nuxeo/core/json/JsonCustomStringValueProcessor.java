package com.galrilix.clade.nuxeo.core.json;

import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonValueProcessor;

/**
 * Garde les valeurs String sous forme de chaînes : json-lib transforme une chaîne entourée de
 * [ ] ou de { } en tableau ou en objet JSON. Comme formatJSONKey pour les clés des buckets, une
 * telle valeur reçoit un espace en tête, par exemple "[a]" devient " [a]".
 */
public class JsonCustomStringValueProcessor implements JsonValueProcessor {

	@Override
	public Object processArrayValue(Object value, JsonConfig jsonConfig) {
		return keepString(value);
	}

	@Override
	public Object processObjectValue(String key, Object value, JsonConfig jsonConfig) {
		return keepString(value);
	}

	private static Object keepString(Object value) {
		if (value instanceof String) {
			String str = (String) value;
			if ((str.startsWith("[") && str.endsWith("]")) || (str.startsWith("{") && str.endsWith("}"))) {
				return " " + str;
			}
		}
		return value;
	}
}
