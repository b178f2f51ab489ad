package com.galrilix.clade.nuxeo.helper;

import java.util.List;
import java.util.Map;

import com.google.common.collect.Lists;

import org.apache.commons.logging.Log;
import org.nuxeo.ecm.automation.core.util.Properties;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACL;
import org.nuxeo.ecm.core.api.security.ACP;

/**
 * Outils de gestion des droits (ACP, ACL et ACE) d'un document. Les droits ajoutés vont dans l'ACL
 * locale, avant le blocage de l'héritage s'il est présent, afin de rester effectifs.
 */
public final class AclUtils {

	private AclUtils() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Droits effectifs du document : ACE locales puis héritées, sans l'entrée de blocage.
	 */
	public static List<ACE> getDocACEs(DocumentModel doc) {
		List<ACE> aces = Lists.newArrayList();
		for (ACL acl : doc.getACP().getACLs()) {
			for (ACE ace : acl.getACEs()) {
				if (!ACE.BLOCK.equals(ace) && !aces.contains(ace)) {
					aces.add(ace);
				}
			}
		}
		return aces;
	}

	/**
	 * Politique de droits du document.
	 */
	public static ACP getDocACL(DocumentModel doc) {
		return doc.getACP();
	}

	/**
	 * Ajoute les ACE à l'ACL locale.
	 */
	public static ACP addACEToACP(List<ACE> aces, ACP acp, String currentUser, Log log, DocumentModel doc) {
		ACL acl = acp.getOrCreateACL(ACL.LOCAL_ACL);
		for (ACE ace : aces) {
			addACE(acl, ace);
			if (log.isInfoEnabled()) {
				log.info("Ajout du droit " + ace.getUsername() + ":" + ace.getPermission() + " sur le document "
						+ NuxeoHelper.displayDocInfos(doc, currentUser));
			}
		}
		return acp;
	}

	/**
	 * Ajoute à l'ACL locale les droits donnés (utilisateur ou groupe -> permission).
	 */
	public static ACP addACLToACP(Properties acls, ACP acp, String currentUser, Log log, DocumentModel doc) {
		List<ACE> aces = Lists.newArrayList();
		for (Map.Entry<String, String> entry : acls.entrySet()) {
			aces.add(new ACE(entry.getKey(), entry.getValue(), true));
		}
		return addACEToACP(aces, acp, currentUser, log, doc);
	}

	/**
	 * Retire de l'ACL locale les droits donnés (utilisateur ou groupe -> permission).
	 */
	public static ACP removeRights(Properties acls, ACP acp, String currentUser, Log log, DocumentModel doc) {
		ACL acl = acp.getOrCreateACL(ACL.LOCAL_ACL);
		for (Map.Entry<String, String> entry : acls.entrySet()) {
			boolean removed = acl.remove(new ACE(entry.getKey(), entry.getValue(), true));
			if (log.isInfoEnabled()) {
				log.info((removed ? "Retrait du droit " : "Droit absent ") + entry.getKey() + ":" + entry.getValue()
						+ " sur le document " + NuxeoHelper.displayDocInfos(doc, currentUser));
			}
		}
		return acp;
	}

	private static void addACE(ACL acl, ACE ace) {
		if (acl.contains(ace)) {
			return;
		}
		int block = acl.indexOf(ACE.BLOCK);
		if (block >= 0) {
			acl.add(block, ace);
		} else {
			acl.add(ace);
		}
	}
}
