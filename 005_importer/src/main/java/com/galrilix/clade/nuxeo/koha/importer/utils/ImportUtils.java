/*
 * Static helpers for the Koha notice import: one returns the path of an EspaceBib document found
 * by a query, the other deletes the contents of an import folder once its files have been read.
 * The two methods share no state and can be called in any order.
 */
package com.galrilix.clade.nuxeo.koha.importer.utils;

import com.galrilix.clade.nuxeo.exception.NuxeoCladeException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;

/**
 * Utility class pour l'import des notices Koha
 */
public class ImportUtils {

	/** Logger */
	private static final Log log = LogFactory.getLog(ImportUtils.class);

	/**
	 * Constructeur
	 */
	private ImportUtils() {
		// Utility class
	}

	/**
	 * Récupère le chemin de l'espace bib
	 * 
	 * @param session
	 * @return
	 */
	public static String getEspaceBibRoot(final CoreSession session) throws NuxeoCladeException {

		DocumentModel espaceBib = null;
		// The query excludes documents hidden from navigation, checked-in versions and documents
		// in the 'deleted' lifecycle state. If several match, only the first one returned is used,
		// and no ordering is requested.
		DocumentModelList docs = session.query("SELECT * FROM EspaceBib WHERE ecm:mixinType != 'HiddenInNavigation' AND ecm:isCheckedInVersion = 0 AND ecm:currentLifeCycleState != 'deleted'");
		if (!docs.isEmpty()) {
			espaceBib = docs.get(0);
			// Informationnal log
			if (log.isInfoEnabled()) {
				log.info("Récupération du chemin de base des imports de Notices : " + espaceBib.getPathAsString());
			}
		} else {
			// An empty result is treated as an error: the caller gets an exception rather than a
			// null path.
			log.error("Erreur de récupération de la racine de l'espace bibliographique");
			throw new NuxeoCladeException("Erreur de récupération de la racine de l'espace bibliographique");
		}

		return espaceBib.getPathAsString();
	}

	/**
	 * Supprime tous les fichiers du dossier d'import des fichiers en paramètre
	 * 
	 * @param importFolder
	 */
	public static void removeImportedFiles(File importFolder) {

		if (importFolder.isDirectory()) {
			// Every entry is deleted, whatever its extension.
			String[] files = importFolder.list();
			for (int i = 0; i < files.length; i++) {
				File fileToDelete = new File(importFolder, files[i]);
				try {
					// Files.delete fails on a non-empty subdirectory. Any failure is logged and
					// the loop moves on to the next entry.
					Files.delete(Paths.get(fileToDelete.getPath()));
					// Informationnal log
					if (log.isInfoEnabled()) {
						log.info("Suppression du fichier " + fileToDelete.getName());
					}
				} catch (IOException e) {
					log.error("Erreur de suppression du fichier " + fileToDelete.getName(), e);
				}
			}
		} else {
			// A non-directory argument deletes nothing and only writes a log line.
			log.error("Le point d'entrée d'import doit être un répertoire : " + importFolder.getAbsolutePath());
		}
	}
}
