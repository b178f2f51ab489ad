package com.galrilix.clade.nuxeo.core.operation.objects;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.nuxeo.client.objects.Entity;

/**
 * Permet de stocker des données correspondants au résultat des chemins/Breadcrumbs.
 */
public class CladeBreadcrumb extends Entity {

	public static final String ENTITY_TYPE = "clade-breadcrumb";

	private String repository;

	private ArrayList<Map<String, Object>> entries;

	/**
	 * Constructeur
	 */
	public CladeBreadcrumb() {
		super(ENTITY_TYPE);
	}

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public List<Map<String, Object>> getEntries() {
		return entries;
	}

	public void addEntry(Map<String, Object> mapMetas) {
		
		if ( entries == null ) {
			entries = Lists.newArrayList();
		}
		entries.add(mapMetas);
	}

	/**
	 * Génère une chaîne JSON : les métadonnées de chaque entrée sont écrites
	 * directement, chaque entrée suivante étant imbriquée dans la précédente sous
	 * la clé "parent".
	 */
	public String toString() {
		
		JSONObject entity = new JSONObject();
		addStandardData(entity);
		// The output is built by hand so that each entry can be nested inside the previous one
		// under "parent".
		StringBuilder sb = new StringBuilder("{");
		sb.append('\n');
		sb.append(JSONUtils.quote("entity-type"));
		sb.append(':');
		sb.append(JSONUtils.quote(ENTITY_TYPE));
		sb.append(',');
		sb.append('\n');
		sb.append(JSONUtils.quote("repository"));
		sb.append(':');
		sb.append(JSONUtils.quote(getRepository()));
		// Without entries, the object closes after the repository.
		if ( getEntries() == null || getEntries().isEmpty() ) {
			return sb.append('}').toString();
		}
		sb.append(',');
		sb.append(' ');
		sb.append('\n');
		
		// With entries A, B and C, the output holds A's keys, then "parent":{ with B's keys, then
		// "parent":{ with C's keys. Three closing braces follow.
		if ( getEntries() != null ) {
			for ( int j = 0; j < getEntries().size(); j++ ) {

				Map<String, Object> mapMetas = getEntries().get(j);
				Iterator<String> itKeys = mapMetas.keySet().iterator();

				while ( itKeys.hasNext() ) {

					String key = itKeys.next();

					sb.append(JSONUtils.quote(key));
					sb.append(':');
					// Each value goes through toString() and is then quoted, so numbers and
					// booleans come out as strings. A null value comes out as an empty string.
					sb.append(JSONUtils.quote(Objects.toString(mapMetas.get(key), null)));
					// No comma after the last key of the last entry, which a '}' follows.
					if ( itKeys.hasNext() || j < getEntries().size() - 1 ) {
						sb.append(',');
					}
					sb.append(' ');
					sb.append('\n');
				}
				
				// "parent" is opened after every entry except the last.
				if ( j < getEntries().size() - 1 ) {
					sb.append(JSONUtils.quote("parent"));
					sb.append(':');
					sb.append('{');
					sb.append('\n');
				}
			}
			// One brace per entry closes the outer object plus the size minus one "parent"
			// objects.
			for ( int i = 0; i < getEntries().size(); i++ ) {
				sb.append('}');
				sb.append('\n');
			}
		}

		return sb.toString();
	}

	private void addStandardData(JSONObject entity) {
		entity.put("entity-type", ENTITY_TYPE);
		entity.put("repository", getRepository());
	}

}
