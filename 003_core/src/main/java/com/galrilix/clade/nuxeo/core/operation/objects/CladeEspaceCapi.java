/*
 * A capitalisation space that toString serialises by hand into a JSON object tagged with
 * ENTITY_TYPE. The object always holds the id, path, title and original keys. The original flag is
 * a primitive, so it defaults to false and is always written as a boolean.
 */
package com.galrilix.clade.nuxeo.core.operation.objects;

import net.sf.json.JSONObject;

import org.nuxeo.client.objects.Entity;

/**
 * Un espace de capitalisation : identifiant, chemin, titre, et s'il s'agit de l'espace du document
 * original plutôt que d'une de ses copies.
 */
public class CladeEspaceCapi extends Entity {

	/**
	 * Written as the "entity-type" key so clients can tell this JSON from the other entities.
	 */
	public static final String ENTITY_TYPE = "clade-espace-capi";

	private String id;

	private String path;

	private String title;

	private boolean original;

	public CladeEspaceCapi() {
		super(ENTITY_TYPE);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isOriginal() {
		return original;
	}

	public void setOriginal(boolean original) {
		this.original = original;
	}

	@Override
	public String toString() {
		// A new JSONObject is built on each call, so the output follows the current field values.
		JSONObject entity = new JSONObject();
		entity.put("entity-type", ENTITY_TYPE);
		entity.put("id", getId());
		entity.put("path", getPath());
		entity.put("title", getTitle());
		entity.put("original", isOriginal());
		return entity.toString();
	}
}
