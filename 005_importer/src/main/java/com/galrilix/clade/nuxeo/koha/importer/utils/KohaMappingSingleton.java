/*
 * Holds two lookups built from the "mko:mapping" list of one configuration document: one from a
 * url value and one from a bib value, each to the list of portail values seen with it.
 * reloadMapping must run before the getters return anything; until then, and for any unknown key,
 * they return null. Every public method is synchronized, so a reload and a lookup never
 * interleave.
 */
package com.galrilix.clade.nuxeo.koha.importer.utils;

import com.galrilix.clade.nuxeo.exception.NuxeoCladeException;
import com.galrilix.clade.nuxeo.helper.NuxeoHelper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentNotFoundException;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.runtime.api.Framework;

public class KohaMappingSingleton {

	/** Logger */
	private static final Log log = LogFactory.getLog(KohaMappingSingleton.class);

	/**
	 * Created lazily by getInstance and null until its first call.
	 */
	protected static KohaMappingSingleton instance;
	/**
	 * Each key maps to its portails without duplicates, in the order they were first seen. For
	 * example, rows (u1,p1,b1), (u1,p2,b1) and (u1,p1,b2) give {u1:[p1,p2]} here and {b1:[p1,p2],
	 * b2:[p1]} in bibConfigs.
	 */
	protected HashMap<String, List<String>> urlConfigs = Maps.newHashMap();
	protected HashMap<String, List<String>> bibConfigs = Maps.newHashMap();

	private KohaMappingSingleton() {
	}

	/**
	 * Synchronized so that two first callers cannot each create an instance.
	 */
	public static synchronized KohaMappingSingleton getInstance() {
		if (instance == null) {
			instance = new KohaMappingSingleton();
		}
		return instance;
	}

	/**
	 * Rebuilds both lookups as Administrator from "/Configuration/MappingKoha". A missing document
	 * or a failed login raises NuxeoCladeException. The session is closed and the login ended in
	 * every case.
	 */
	public synchronized void reloadMapping() throws NuxeoCladeException {
		CoreSession session = null;
		LoginContext loginContext = null;

		try {
			// Login as Administrator
			loginContext = Framework.loginAsUser("Administrator");
			loginContext.login();

			session = NuxeoHelper.getSession();

			DocumentModel mapping = session.getDocument(new PathRef("/Configuration/MappingKoha"));

			// The unchecked cast assumes each row of the property reads as a map keyed by "url",
			// "bib" and "portail".
			List<Map<String, Object>> listMapping = (List<Map<String, Object>>) mapping.getPropertyValue("mko:mapping");

			// Initialisation des mapping
			urlConfigs = Maps.newHashMap();
			// Fresh maps replace the previous ones rather than being merged with them, so a row
			// removed from the configuration no longer resolves after a reload.
			bibConfigs = Maps.newHashMap();

			for (Map<String, Object> map : listMapping) {

				// A row lacking any one of the three values is logged and skipped, so it appears
				// in neither lookup.
				if (map.get("url") != null && map.get("portail") != null && map.get("bib") != null) {
					String url = map.get("url").toString();
					String bibName = map.get("bib").toString();
					String portail = map.get("portail").toString();

					// URL -> PORTAIL
					if (!urlConfigs.containsKey(url)) {
						List<String> lstPortail = Lists.newArrayList();
						lstPortail.add(portail);
						urlConfigs.put(url, lstPortail);
					} else {
						List<String> lstPortails = urlConfigs.get(url);
						// The contains check keeps each portail only once per url, even when
						// several bib rows repeat it.
						if (!lstPortails.contains(portail)) {
							lstPortails.add(portail);
						}
					}

					// BIB -> PORTAIL
					if (!bibConfigs.containsKey(bibName)) {
						List<String> lstBibPortail = Lists.newArrayList();
						lstBibPortail.add(portail);
						bibConfigs.put(bibName, lstBibPortail);
					} else {
						List<String> lstBibPortail = bibConfigs.get(bibName);
						// Same de-duplication as for urls, here per bib name.
						if (!lstBibPortail.contains(portail)) {
							lstBibPortail.add(portail);
						}
					}
				} else {
					log.error("Entrée de Mapping Koha vide");
				}

			}

			// Informationnal log
			if (log.isInfoEnabled()) {
				displayMappings();
			}
		} catch (DocumentNotFoundException dnfe) {
			// A missing configuration document and a failed login are both turned into
			// NuxeoCladeException. getChildren catches that exception, so the import of the folder
			// stops.
			log.error("Erreur de récupération du document de configuration du mapping Koha", dnfe);
			throw new NuxeoCladeException("Erreur de récupération du document de configuration du mapping Koha");
		} catch (LoginException lge) {
			log.error("Erreur d'authentification Administrator", lge);
			throw new NuxeoCladeException("Erreur d'authentification Administrator");
		} finally {
			if (session != null) {
				session.close();
			}
			if (loginContext != null) {
				try {
					loginContext.logout();
				} catch (LoginException lox) {
					log.error("Erreur de logout sous le compte Administrator");
				}
			}
		}
	}

	/**
	 * Display mappings
	 */
	private void displayMappings() {

		// Builds one multi-line message, so a single log entry shows both lookups.
		StringBuilder buffer = new StringBuilder();
		buffer.append("Mapping Koha\n");
		buffer.append(" - Portails By URL\n");
		Iterator<String> itMapping = this.urlConfigs.keySet().iterator();
		while (itMapping.hasNext()) {
			String url = itMapping.next();
			buffer.append("  -> URL : ");
			buffer.append(url);
			buffer.append(" PORTAIL : ");
			buffer.append(this.urlConfigs.get(url));
			buffer.append("\n");
		}

		buffer.append(" - Portails By BIBNAME\n");		
		itMapping = this.bibConfigs.keySet().iterator();
		while (itMapping.hasNext()) {
			String bibName = itMapping.next();
			buffer.append("  -> BIBNAME : ");
			buffer.append(bibName);
			buffer.append(" PORTAIL : ");
			buffer.append(this.bibConfigs.get(bibName));
			buffer.append("\n");
		}

		// Informationnal
		if (log.isInfoEnabled()) {
			log.info(buffer.toString());
		}
	}

	/**
	 * Retourne le bon Portail en fonction de l'URL
	 * 
	 * @param url
	 * @return
	 */
	public synchronized List<String> getPortailByUrl(String url) {
		// Returns the stored list itself, so a caller that changes it alters the lookup until the
		// next reload.
		return urlConfigs.get(url);
	}

	/**
	 * Retourne la liste des portails grace au nom de la bibliothèque
	 * 
	 * @param bibName
	 * @return
	 */
	public synchronized List<String> getPortailByBibName(String bibName) {
		// Returns null for a bib name that no complete row declared.
		return bibConfigs.get(bibName);
	}

}
