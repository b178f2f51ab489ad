/*
 * Attaches cover images from a folder tree to matching bibliographic records in the repository. On
 * each event it reloads the KohaMappingSingleton mapping and opens a session kept in a field. On a
 * configured weekday it deletes all .tag marker files, then walks each subfolder of
 * noticeBibCoverFolder. Each subfolder name becomes a URL, which maps to portal names, and each
 * non-tag file inside is matched by its base name to NoticeBib records of those portals. The
 * stored clp:image is replaced when its MD5 differs or is absent, and a .tag file named after the
 * record number makes later runs skip that image until the next purge.
 */
package com.galrilix.clade.nuxeo.koha.importer.listener;

import com.galrilix.clade.nuxeo.exception.NuxeoCladeException;
import com.galrilix.clade.nuxeo.koha.importer.utils.KohaMappingSingleton;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.LifeCycleConstants;
import org.nuxeo.ecm.core.api.impl.blob.FileBlob;
import org.nuxeo.ecm.core.api.repository.RepositoryManager;
import org.nuxeo.ecm.core.blob.binary.AbstractBinaryManager;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventListener;
import org.nuxeo.ecm.core.query.sql.NXQL;
import org.nuxeo.ecm.core.schema.FacetNames;
import org.nuxeo.runtime.RuntimeService;
import org.nuxeo.runtime.api.Framework;

public class CheckNoticeBibCoverImportListener implements EventListener {

	private static final Log log = LogFactory.getLog(CheckNoticeBibCoverImportListener.class);
	/**
	 * Algorithm name passed to MessageDigest.getInstance in getBlobDigest.
	 */
	private static final String DIGEST_ALGORITHM = "MD5";
	
	/**
	 * Both fields are set by handleEvent and read by the helper methods, so those methods may run
	 * only after handleEvent has set them.
	 */
	private KohaMappingSingleton mappingKoha = null;
	private CoreSession session = null;
	
	@Override
	public void handleEvent(Event event) {
	
		try {
			// Récupération du mapping des portails
			mappingKoha = KohaMappingSingleton.getInstance();
			// Reloaded on each event so the URL-to-portal lookups in importSiteCoverImage use the
			// current mapping.
			mappingKoha.reloadMapping();
			
			RepositoryManager repoMgr = Framework.getService(RepositoryManager.class);
			session = CoreInstance.openCoreSession(repoMgr.getDefaultRepositoryName());
        	
			RuntimeService runtime = Framework.getRuntime();
			
		    String srcProp = runtime.getProperty("noticeBibCoverFolder");
		    // An unset or empty value becomes "0", which checkDeleteTagFiles matches on Sundays.
		    String purgeDay = runtime.getProperty("noticeBibCoverPurgeDay");
		    if (Strings.isNullOrEmpty(purgeDay)) {
		    	purgeDay = "0";
		    }
		    if (log.isInfoEnabled()) {
		      log.info("Tentative d'import des images de couverture des notices bibliographiques Koha depuis le folder " + srcProp);
		    }
		    // Suppression des fichiers de tag avant traitement
		    checkDeleteTagFiles(srcProp, purgeDay);
		    //Boucle sur le répertoire de couverture
		    importCoverImages(srcProp);
		    if (log.isInfoEnabled()) {
		      log.info("Import des images de couverture des notices bibliographiques Koha effectué depuis le folder " + srcProp);
		    }
		    
		} catch (Exception e) {
			log.error("Exception lors de l'import des images de couverture des notices bibliothécaires : " + e.getMessage() );
		} finally {
			if (session != null) {
				session.close();
			}
		}
		
		
	}

	/**
	 * A non-numeric purgeDay makes Integer.parseInt throw NumberFormatException, which reaches
	 * handleEvent's catch and skips the import as well.
	 */
	private void checkDeleteTagFiles(String srcProp, String purgeDay) {
		int removeDay  = Integer.parseInt(purgeDay);
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		// DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so curDay is 0 to 6; a Wednesday gives
		// 4 - 1 = 3, and a purgeDay outside 0..6 never matches.
		int curDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		
		if (curDay == removeDay) {
			if (log.isInfoEnabled()) {
				log.info("Lancement de la suppression des fichiers de Tag des images de couverture");
			}
			// The recursive listing catches marker files at any depth below the source folder.
			Collection<File> tagFiles = FileUtils.listFiles(new File(srcProp), new String[] {"tag"}, true);
			for (File tagFile : tagFiles) {
				if (log.isDebugEnabled()) {
					log.debug("Suppression du fichier de Tag : " + tagFile.getPath());
				}
				// A failed delete is only logged at debug level; the file stays and that image
				// keeps being skipped.
				boolean deleted = tagFile.delete();
				if (log.isDebugEnabled()) {
					if (deleted) {
						log.debug("Fichier Tag supprimé");
					} else {
						log.debug("Erreur de suppression du Fichier Tag");
					}
				}
			}
			
			if (log.isInfoEnabled()) {
				log.info("Suppression des fichiers de Tag des images de couverture effectuée");
			}
		}
		
	}

	private void importCoverImages(String srcProp) {
		
		File source = new File(srcProp);
		
		// File.listFiles returns null when srcProp is not a readable directory; the loop then
		// throws NullPointerException, which handleEvent logs.
		File[] listCoverFolders = source.listFiles();
		for (File coverFolder : listCoverFolders) {
			// Only subfolders are processed; plain files at the top level are ignored.
			if (coverFolder.isDirectory()) {
				if (log.isInfoEnabled()) {
					log.info("Traitement du répertoire d'images de couvertures : " + coverFolder.getPath());
				}
				importSiteCoverImage(coverFolder);
			}
		}		
	}

	private void importSiteCoverImage(final File coverFolder) {
		
		String url = getUrlFromFolderName(coverFolder.getName());
		List<String> portails = mappingKoha.getPortailByUrl(url);
		if (portails == null || portails.isEmpty()) {
			// The folder is skipped and the other folders are still processed.
			log.fatal("Aucun portail défini pour l'URL " + url);
		} else {
			if (log.isInfoEnabled()) {
				log.info("Import des notices bibliographiques vers les portails : " + portails);
			}
			String portalClause = extractPortalClause(portails);
			FilenameFilter fnf = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Names are lowercased first, so marker files are excluded whatever their
					// case.
					return !name.toLowerCase().endsWith(".tag");				
				}
			};
			File[] listCoverImages = coverFolder.listFiles (fnf);
			for (File imageFile : listCoverImages) {
				try {
					// The base name runs up to the first dot: "1234.jpg" and "1234.small.png" both
					// give "1234", and a name without a dot is used whole.
					String bibNumber = imageFile.getName().split("\\.",2)[0];
					//Vérification actuelle du traitement
					File tagFile = new File(coverFolder.getPath() + File.separator + bibNumber + ".tag");
					if (!tagFile.exists()) {
						//On récupère les notices correspondantes
						DocumentModelList notices = getNoticesByPortalAndBibNumber(portalClause, bibNumber);
						// With no matching record no marker is written, so the image is checked
						// again on every run.
						if (!notices.isEmpty()) {
							FileBlob imgBlob = new FileBlob(imageFile);
							// Computed once per image and compared with each record's stored blob
							// digest.
							String digest = getBlobDigest(imgBlob);
							for (DocumentModel notice : notices) {
								boolean update = false;
								Map<String, Object> mapImg = (Map<String, Object>) notice.getPropertyValue("clp:image");
								Blob noticeImg = (Blob) mapImg.get("contenu");
								if (noticeImg != null) {
									// A stored blob whose getDigest returns null never equals the
									// computed digest, so it is replaced.
									if (!digest.equals(noticeImg.getDigest())) {
										//mise à jour du fichier
										if (log.isInfoEnabled()) {
											log.info("Mise à jour de l'image de la notice " + bibNumber + 
													" sous le chemin " + notice.getPathAsString());
										}
										update = true;
									} else {
										if (log.isDebugEnabled()) {
											log.debug("Pas de mise à jour de l'image de la notice " + bibNumber + 
													" sous le chemin " + notice.getPathAsString());
										}
									}
								} else {
									//ajout d'image
									if (log.isInfoEnabled()) {
										log.info("Ajout de l'image à la notice " + bibNumber + 
												" sous le chemin " + notice.getPathAsString());
									}
									update = true;
								}
								if (update) {
									Map<String, Object> newMapImg = Maps.newHashMap();
									newMapImg.put("contenu", imgBlob);
									newMapImg.put("nom", imgBlob.getFilename());
									// Each record is saved and committed on its own; an exception
									// here skips the marker, and on retry the records already
									// updated match the digest and are left alone.
									notice.setPropertyValue("clp:image", (Serializable) newMapImg);
									session.saveDocument(notice);
									session.save();							
								}
							}
							//Positionnement du fichier Tag, une fois toutes les notices traitées
							boolean tagCreated = tagFile.createNewFile();
							if (!tagCreated) {
								log.error("Erreur de création du fichier Tag : " + tagFile.getPath());
							}
						}
					} else {
						if (log.isInfoEnabled()) {
							log.info("Pas de traitement de l'image " + imageFile.getPath() + " déjà traitée");
						}
					}
				} catch (Exception e) {
					// Only the path is logged and the loop goes on with the next image, leaving no
					// marker for this one.
					log.error("Erreur de traitement du fichier : " + imageFile.getPath());
				}
			}
		}
	}

	/**
	 * The buffer size comes from available(), clamped to 8192..65536 with 0 mapped to 65536; e.g.
	 * 1000 gives 8192, 20000 stays 20000 and 200000 gives 65536. The stream is closed by
	 * try-with-resources, and both failure types are wrapped in NuxeoCladeException.
	 */
	protected String getBlobDigest(Blob blob) throws NuxeoCladeException {
		MessageDigest digest;
		try (InputStream in = blob.getStream()) {
			digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
			int size = in.available();
	        if (size == 0) {
	            size = 65536;
	        } else if (size < 8192) {
	            size = 8192;
	        } else if (size > 65536) {
	            size = 65536;
	        }
	        byte[] buf = new byte[size];
	        int n;
	        while ((n = in.read(buf)) != -1) {
	        	digest.update(buf, 0, n);
	        }
		} catch (NoSuchAlgorithmException e) {
			throw new NuxeoCladeException("L'algorithme de hachage MD5 n'est pas valide");
		} catch (IOException e) {
			throw new NuxeoCladeException("Erreur de traitement du fichier " + blob.getFilename(), e);
		}
        return AbstractBinaryManager.toHexString(digest.digest());
	}

	/**
	 * Each escaped name is followed by "', '", then the last three characters are cut and ")"
	 * appended: ["A","B"] gives "IN ('A', 'B', '", then "IN ('A', 'B'", then "IN ('A', 'B')". The
	 * list must not be empty, which the check in importSiteCoverImage ensures.
	 */
	private String extractPortalClause(List<String> portails) {
		StringBuilder portalClause = new StringBuilder();
		portalClause.append("IN ('");

		for (String portail : portails) {
			portalClause.append(NXQL.escapeStringInner(portail));
			portalClause.append("', '");
		}
		String clause = portalClause.toString();
		clause = clause.substring(0, clause.length()-3);
		clause = clause + ")";
		
		return clause;
	}

	/**
	 * Matches only NoticeBib records that are not hidden in navigation, not checked-in versions
	 * and not deleted. Both string values are escaped because they sit inside single quotes.
	 */
	private DocumentModelList getNoticesByPortalAndBibNumber(String portalClause, String bibNumber) {
				
		StringBuilder query = new StringBuilder();
		query.append("SELECT * FROM NoticeBib WHERE clb:portail ");
		query.append(portalClause);
		query.append(" AND clp:bibnumber = '");
		query.append(NXQL.escapeStringInner(bibNumber));
		query.append("' AND ");
		query.append(NXQL.ECM_MIXINTYPE + " != '" + FacetNames.HIDDEN_IN_NAVIGATION +"'");
		query.append(" AND " +NXQL.ECM_ISCHECKEDINVERSION + " = 0 AND " + 
						NXQL.ECM_LIFECYCLESTATE + " != '" + LifeCycleConstants.DELETED_STATE + "'");
		
		return session.query(query.toString());		
	}

	private String getUrlFromFolderName(String folderName) {
		String urlKoha = folderName.replace(".marcxml", "");
		urlKoha = urlKoha.replace("http_", "http://");
		urlKoha = urlKoha.replace("https_", "https://");
		return urlKoha;
	}
}
