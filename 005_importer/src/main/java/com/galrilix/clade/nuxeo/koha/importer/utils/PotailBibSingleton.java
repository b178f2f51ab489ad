/*
 * Keeps a lookup from a portail value to the path of the EspaceBib document that declares it in
 * 'clb:portail'. reloadMapping rebuilds it from a query over live EspaceBib documents. The lookup
 * is empty until the first reload, and getPathByPortail returns null for an unmapped portail. Both
 * methods are synchronized on the single instance.
 */
package com.galrilix.clade.nuxeo.koha.importer.utils;

import com.galrilix.clade.nuxeo.exception.NuxeoCladeException;
import com.galrilix.clade.nuxeo.helper.NuxeoHelper;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.runtime.api.Framework;

public class PotailBibSingleton {

	/** Logger */
	private static final Log log = LogFactory.getLog(PotailBibSingleton.class);

	/**
	 * Created lazily by getInstance and null until its first call.
	 */
	protected static PotailBibSingleton instance;
	protected HashMap<String, String> map = Maps.newHashMap();

	private PotailBibSingleton() {
	}

	public static synchronized PotailBibSingleton getInstance() {
		if (instance == null) {
			instance = new PotailBibSingleton();
		}
		return instance;
	}

	public synchronized void reloadMapping() throws NuxeoCladeException {
		CoreSession session = null;
		LoginContext loginContext = null;

		try {
			// Login as Administrator
			loginContext = Framework.loginAsUser("Administrator");
			loginContext.login();
			// Remise à zéro du mapping
			map = Maps.newHashMap();

			session = NuxeoHelper.getSession();
			// Récupération EspaceBIB
			DocumentModelList espaces = session.query("SELECT * FROM EspaceBib WHERE ecm:mixinType != 'HiddenInNavigation' AND ecm:isCheckedInVersion = 0 AND ecm:currentLifeCycleState != 'deleted'");

			// Finding no EspaceBib is not an error here: the map stays empty and nothing is
			// displayed.
			if (espaces.isEmpty()) {
				log.info("Aucun EspaceBib présent");
			} else {
				for (DocumentModel espace : espaces) {
					String portail = (String) espace.getPropertyValue("clb:portail");
					// An espace without a portail is skipped, so it can never be reached through
					// getPathByPortail.
					if (Strings.isNullOrEmpty(portail)) {
						log.info("Aucun portail défini pour l'espace bibliograhique : " + espace.getId());
					} else {
						// If two espaces declare the same portail, the later one in query order
						// overwrites the earlier one.
						map.put(portail, espace.getPathAsString());
					}
				}

				// Informationnal log
				if (log.isInfoEnabled()) {
					displayMappings();
				}
			}
		} catch (LoginException lge) {
			// Only a login failure is converted to NuxeoCladeException. Any other failure
			// propagates unchanged after the finally block.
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

		// Builds one multi-line message listing each portail with its path, so the whole lookup
		// appears in a single log entry.
		StringBuilder buffer = new StringBuilder();
		buffer.append("Mapping EspaceBib\n");
		Iterator<String> itMapping = this.map.keySet().iterator();
		while (itMapping.hasNext()) {
			String portail = itMapping.next();
			buffer.append(" - PORTAIL : ");
			buffer.append(portail);
			buffer.append(" ESPACEBIB : ");
			buffer.append(this.map.get(portail));
			buffer.append("\n");
		}
		// Informationnal
		if (log.isInfoEnabled()) {
			log.info(buffer.toString());
		}
	}

	/**
	 * Retourne l'espace bibliohrpahique en fonction du nom du Portail lié
	 * 
	 * @param portail
	 * @return
	 */
	public synchronized String getPathByPortail(String portail) {
		return map.get(portail);
	}
}
