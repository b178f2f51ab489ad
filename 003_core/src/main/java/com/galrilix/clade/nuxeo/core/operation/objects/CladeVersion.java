/*
 * The application version as an entity. toString maps the camel-case fields to hyphenated JSON
 * keys, for example versionBuildNumber to "version-build-number". Every part is a String, so
 * values such as a build number with leading zeros pass through unchanged.
 */
package com.galrilix.clade.nuxeo.core.operation.objects;

import net.sf.json.JSONObject;

import org.nuxeo.client.objects.Entity;

/**
 * Permet de stocker la version de l'application.
 */
public class CladeVersion extends Entity {

	public static final String ENTITY_TYPE = "clade-version";

	private String repository;

	private String versionMajor;

	private String versionMinor;

	/**
	 * A String, not a number, so leading zeros are kept as given.
	 */
	private String versionBuildNumber;

	/**
	 * Constructeur
	 */
	public CladeVersion() {
		super(ENTITY_TYPE);
	}

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public String getVersionMajor() {
		return versionMajor;
	}

	public void setVersionMajor(String versionMajor) {
		this.versionMajor = versionMajor;
	}

	public String getVersionMinor() {
		return versionMinor;
	}

	public void setVersionMinor(String versionMinor) {
		this.versionMinor = versionMinor;
	}

	public String getVersionBuildNumber() {
		return versionBuildNumber;
	}

	public void setVersionBuildNumber(String versionBuildNumber) {
		this.versionBuildNumber = versionBuildNumber;
	}

	/**
	 * Génère un objet JSON
	 * 
	 * <pre>
	 * { "entity-type": "clade-version", "repository": "default", "version-major": "1",
	 *   "version-minor": "0", "version-build-number": "0000022" }
	 * </pre>
	 */
	public String toString() {
		// Unlike CladeMetadatas, no key is conditional; every field is put on every call, whether
		// set or not.
		JSONObject entity = new JSONObject();
		entity.put("entity-type", ENTITY_TYPE);
		entity.put("repository", getRepository());
		entity.put("version-major", getVersionMajor());
		entity.put("version-minor", getVersionMinor());
		entity.put("version-build-number", getVersionBuildNumber());
		return entity.toString();
	}
}
