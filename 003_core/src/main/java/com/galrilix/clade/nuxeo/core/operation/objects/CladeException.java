package com.galrilix.clade.nuxeo.core.operation.objects;

import net.sf.json.JSONObject;

import org.nuxeo.client.objects.Entity;

/**
 * Permet de retourner une erreur sous forme de JSON.
 */
public class CladeException extends Entity {

	public static final String ENTITY_TYPE = "clade-exception";

	private String status;

	private String message;

	/**
	 * Constructeur
	 */
	public CladeException() {
		super(ENTITY_TYPE);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Génère un objet JSON
	 * 
	 * <pre>
	 * { "entity-type": "clade-exception", "status": "500", "message": "..." }
	 * </pre>
	 */
	public String toString() {
		JSONObject entity = new JSONObject();
		entity.put("entity-type", ENTITY_TYPE);
		entity.put("status", getStatus());
		entity.put("message", getMessage());
		return entity.toString();
	}
}
