package com.galrilix.clade.nuxeo.koha.importer.properties;

import com.google.common.collect.Maps;

import java.io.File;
import java.io.Serializable;
import java.util.Map;
import java.util.Properties;

/**
 * Garde les propriétés des notices MarcXML lues, sous la clé du noeud d'import qui les portera.
 */
public class MarcXMLCollector {

	private final Map<String, Map<String, Serializable>> collected = Maps.newHashMap();

	/**
	 * Range les propriétés d'une notice sous la clé donnée.
	 */
	public synchronized void addProperties(Properties props, String key) {
		Map<String, Serializable> map = Maps.newHashMap();
		for (String name : props.stringPropertyNames()) {
			map.put(name, props.getProperty(name));
		}
		collected.put(key, map);
	}

	/**
	 * Propriétés rangées sous la clé, ou null.
	 */
	public synchronized Map<String, Serializable> getProperties(String key) {
		return collected.get(key);
	}

	/**
	 * Propriétés rangées sous le chemin du fichier, ou null.
	 */
	public Map<String, Serializable> getProperties(File file) {
		return getProperties(file.getPath());
	}
}
