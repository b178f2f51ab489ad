/*
 * Holds a document's repository, uid and named ACLs, each mapping a user name to a permission
 * value, and renders them as a "clade-acl" JSON string in toString. addAclEntry builds the map on
 * first use. Either it or setAclEntries must run before toString, which reads the map without a
 * null check.
 */
package com.galrilix.clade.nuxeo.core.operation.objects;

import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import net.sf.json.JSONObject;

import org.nuxeo.client.objects.Entity;

/**
 * Permet de stocker des données correspondants au résultat des operations
 * NUXEO ...
 */
public class CladeAcl extends Entity {

	/**
	 * The entity-type that toString writes.
	 */
	public static final String ENTITY_TYPE = "clade-acl";

	private String repository;

	private String uid;

	/**
	 * Keyed by ACL name, such as "local" or "inherited"; each value maps a user name to its
	 * permission.
	 */
	private Map<String, Map<String, String>> aclEntries;

	/**
	 * Constructeur
	 */
	public CladeAcl() {
		
		super(ENTITY_TYPE);

	}

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public Map<String, Map<String, String>> getAclEntries() {
		return aclEntries;
	}

	public void setAclEntries(Map<String, Map<String, String>> aclEntries) {
		this.aclEntries = aclEntries;
	}

	public void addAclEntry(String aclName, Map<String, String> aceMap) {
		
		if ( aclEntries == null ) {
			aclEntries = Maps.newHashMap();
		}
		// A second call with the same ACL name replaces that ACL's previous user map.
		aclEntries.put(aclName, aceMap);
	}

	/**
	 * Génère un objet JSON
	 * 
	 * <pre>
	 * {
	 *    "entity-type":"clade-acl",
	 *    "repository":"default",
	 *    "uid":"788dc051-6747-4338-8f4f-6dca174c9ded",
	 *    "entries":{
	 *       "local":{
	 *          "Administrator":"CANCEL"
	 *       },
	 *       "inherited":{
	 *          
	 *       }
	 *    }
	 * }
	 * </pre>
	 */
	public String toString() {
		
		JSONObject objDoc = new JSONObject();
		JSONObject objAcl = new JSONObject();

		objDoc.put("entity-type", "clade-acl");
		objDoc.put("repository", getRepository());
		objDoc.put("uid", getUid());

		// Parcours des différentes ACL
		Iterator<String> itKey = getAclEntries().keySet().iterator();

		while ( itKey.hasNext() ) {

			String aclName = itKey.next();
			Map<String, String> aces = getAclEntries().get(aclName);
			Iterator<String> itKeyAce = aces.keySet().iterator();

			JSONObject objAce = new JSONObject();

			while ( itKeyAce.hasNext() ) {
				String userName = itKeyAce.next();
				// Within one ACL the user names are map keys, so each appears once and accumulate
				// adds it as a plain member.
				objAce.accumulate(userName, aces.get(userName));
			}
			// Each ACL becomes a nested object under its own name, inside the single "entries"
			// object.
			objAcl.accumulate(aclName, objAce);
		}

		objDoc.accumulate("entries", objAcl);

		return objDoc.toString();
	}

}
