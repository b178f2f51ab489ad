package com.galrilix.clade.nuxeo.core.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.exception.NuxeoCladeException;
import com.galrilix.clade.nuxeo.helper.NuxeoHelper;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.BlobList;
import org.nuxeo.ecm.automation.core.util.Properties;
import org.nuxeo.ecm.automation.core.util.StringList;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.blob.binary.AbstractBinaryManager;

/**
 * Opération de mise à jour des fichiers d'un document
 *
 */

@Operation(id = UpdateDocFile.ID, category = "DGA_CLADE", label = "Update Document File", description = "Update file(s) of a document")
public class UpdateDocFile {
    /** Identifiant de l'opération */
    public static final String ID = "DGA_CLADE.UpdateDocFile";

    /** Classe de log */
    private static final Log log = LogFactory.getLog(UpdateDocFile.class);

    /** Action d'ajout d'un fichier sur un document */
    public static final String ADD_ACTION = "ADD";

    /** Action d'ajout d'une image sur un document */
    public static final String ADD_IMG_ACTION = "ADDIMG";

    /** Action de suppression de l'image sur un document */
    public static final String REMOVE_IMG_ACTION = "REMOVEIMG";

    /** Action de remplacement d'un fichier sur un document */
    public static final String REPLACE_ACTION = "REPLACE";

    /** Action de suppression d'un fichier sur un document */
    public static final String REMOVE_ACTION = "REMOVE";

    /** Action de remplacement du libellé d'un fichier sur un document */
    public static final String REPLACE_LIBELLE_ACTION = "REPLACE_LIB";

    /** Algorithme de calcul du digest */
    public static final String DIGEST_ALGORITHM = "MD5";

    @Context
    protected CoreSession session;

    @Param(name = "value")
    protected DocumentModel doc;

    @Param(name = "altImage", required = false)
    protected String altImage;

    /**
     * Each entry is an action name, optionally followed by ":" and a file digest, e.g.
     * "REMOVE:ab12". The image and label branches match whole entries. The file branch splits each
     * entry on ":".
     */
    @Param(name = "actions")
    protected StringList actions;

    /**
     * Maps a file name to its label. Entries sent by the caller take precedence over labels
     * already stored on the document.
     */
    @Param(name = "libelles", required = false)
    protected Properties libelles = new Properties();

    /**
     * @return Opération Automation
     */
    @OperationMethod
    public Blob run() {
        // Liste de blobs vide car ce service ne prend pas de fichier en entrée,
        // nécessaire pour l'exécution de la méthode "manageBlobs"
        final BlobList blobList = new BlobList();
        // With an empty list, the guard in run(BlobList) rejects the call unless some action is a
        // removal or a label replacement.
        return run(blobList);
    }

    /**
     * @param blob
     * @return Opération Automation
     */
    @OperationMethod
    public Blob run(Blob blob) {
        final BlobList blobList = new BlobList();
        blobList.add(blob);
        return run(blobList);
    }

    /**
     * @param blobs
     * @return cet objet document modèle
     */
    @OperationMethod
    public Blob run(BlobList blobs) {
        if (session == null) {
            session = doc.getCoreSession();
        }

        // A null list skips this guard. The action test is a substring match, so "REMOVEIMG" and
        // "REMOVE:ab12" both count as removals.
        if (blobs != null && blobs.isEmpty() && hasNoRemoveOrLibelleAction()) {
            final String msg = "Erreur de mise à jour, la liste des blobs est vide : "
                    + NuxeoHelper.displayDocInfos(doc, session.getPrincipal().getName()) + " et aucune action de suppression n'est fournie";
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        }

        // Only one branch runs per call, in this priority: image actions, then label replacement,
        // then file actions. Other entries are not processed once an earlier branch matches.
        // storeFileLibelles must run before manageBlobs, because manageBlobs rebuilds the file
        // maps from scratch and takes every label from the table.
        try {
            // MAJ IMAGE
            if (actions.contains(ADD_IMG_ACTION) || actions.contains(REMOVE_IMG_ACTION)) {
                manageImage(blobs);
            } else if (actions.contains(REPLACE_LIBELLE_ACTION)) { // Remplacement des libellés
                manageLibelles();
            } else { // Autres actions
                // Récupération des libellés
                storeFileLibelles();
                // On attache les pièces jointes au document, si il y'a des blobs à attacher
                manageBlobs(blobs);
            }

            // Every branch reaches this save. A NuxeoCladeException skips it, so a failed action
            // leaves the stored document as it was.
            doc = session.saveDocument(doc);
            session.save();

            return Blobs.createBlob(DocUtils.getDocumentJSON(null, doc, session), "application/json");

        } catch (final NuxeoCladeException e) {
            // Only NuxeoCladeException becomes an error JSON. Any other exception propagates to
            // the caller.
            final String msg = e.getMessage();
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        }
    }

    /**
     * Permet le remplacement des libellés de fichier d'un document
     */
    private void manageLibelles() {
        // Both properties must be non-null here. Entries are edited in place and written back only
        // when at least one file name matched a key of the table.
        Map<String, Object> mapFilePrinc = (Map<String, Object>) doc.getPropertyValue("clc:fichierprinc");
        List<Map<String, Object>> listFileAssoc = (List<Map<String, Object>>) doc.getPropertyValue("clc:fichiersassoc");
        boolean modifiedFilePrinc = false;
        boolean modifiedFileAssoc = false;
        String nom = (String) mapFilePrinc.get("nom");

        if (libelles.containsKey(nom)) {
            mapFilePrinc.put("libelle", libelles.get(nom));
            modifiedFilePrinc = true;

            if (log.isInfoEnabled()) { // Log
                log.info("Mise à jour du libellé du fichier principal : " + nom + " = " + libelles.get(nom));
            }
        }

        for (final Map<String, Object> mapFileAssoc : listFileAssoc) {
            nom = (String) mapFileAssoc.get("nom");

            if (libelles.containsKey(nom)) {
                mapFileAssoc.put("libelle", libelles.get(nom));
                modifiedFileAssoc = true;

                if (log.isInfoEnabled()) { // Log
                    log.info("Mise à jour du libellé du fichier associé : " + nom + " = " + libelles.get(nom));
                }
            }
        }

        if (modifiedFilePrinc) {
            doc.setPropertyValue("clc:fichierprinc", (Serializable) mapFilePrinc);
        }

        if (modifiedFileAssoc) {
            doc.setPropertyValue("clc:fichiersassoc", (Serializable) listFileAssoc);
        }
    }

    /**
     * Stockage dans la table des libellés des libellés d'origine
     */
    private void storeFileLibelles() {
        // Copies the labels already on the document into the table without overriding those sent
        // by the caller, so files kept by manageBlobs keep their label. Null or empty labels are
        // not copied, so those files get "" later.
        final Map<String, Object> mapFilePrinc = (Map<String, Object>) doc.getPropertyValue("clc:fichierprinc");
        final List<Map<String, Object>> listFileAssoc = (List<Map<String, Object>>) doc.getPropertyValue("clc:fichiersassoc");

        // Si le fichier principal n'est pas vide
        if (!mapFilePrinc.isEmpty()) {
            final String nom = (String) mapFilePrinc.get("nom");
            final String libelle = (String) mapFilePrinc.get("libelle");

            // On ajoute son libellé que si le nom n'est pas encore référencé et que celui-ci n'est
            // pas null ou vide
            if (!libelles.containsKey(nom) && !Strings.isNullOrEmpty(libelle)) {
                libelles.put(nom, libelle);
            }
        }

        // Si la liste des fichiers n'est pas vide
        if (!listFileAssoc.isEmpty()) {
            for (final Map<String, Object> mapFileAssoc : listFileAssoc) {
                final String nom = (String) mapFileAssoc.get("nom");
                final String libelle = (String) mapFileAssoc.get("libelle");

                // On ajoute son libellé que si le nom n'est pas encore référencé et que celui-ci n'est
                // pas null ou vide
                if (!libelles.containsKey(nom) && !Strings.isNullOrEmpty(libelle)) {
                    libelles.put(nom, libelle);
                }
            }
        }

        if (log.isInfoEnabled()) {
            log.info("Table des libellés mise à jour : ");
            final Iterator<String> itKey = libelles.keySet().iterator();

            while (itKey.hasNext()) {
                final String key = itKey.next();
                log.info("   - Fichier : " + key + " - Libellé : " + libelles.get(key));
            }
        }
    }

    /**
     * @return true si aucune action de suppression ou de remplacement de libellé n'est fournie
     */
    private boolean hasNoRemoveOrLibelleAction() {
        // Substring test: "REMOVE" also matches "REMOVEIMG" and entries that carry a digest
        // suffix.
        for (final String action : actions) {
            if (action.contains(REMOVE_ACTION) || action.contains(REPLACE_LIBELLE_ACTION)) {
                // On a trouvé une action de suppression ou de remplacement de libellé
                return false;
            }
        }

        return true;
    }

    /**
     * Mise à jour de l'image
     * 
     * @param blobs contenant l'image
     */
    private void manageImage(BlobList blobs) {
        displayActionsAndBlobs("Mise à jour de l'image", doc, actions, blobs);
        // Si on a bien un blob
        if (blobs != null) {
            final String type = doc.getType();
            // EspaceCapi keeps its image under the esc schema, all other types under clc.
            final String prefix = "EspaceCapi".equals(type) ? "esc" : "clc";

            // S'il s'agit d'un ajout d'image
            if (actions.contains(ADD_IMG_ACTION)) {
                // If both image actions are sent, the add wins. Only the first blob is used as the
                // image, and further blobs are ignored.
                final Blob imgBlob = blobs.get(0);
                final Map<String, Object> mapImg = Maps.newHashMap();

                mapImg.put("contenu", imgBlob);
                mapImg.put("nom", imgBlob.getFilename());

                // Ajout de cette nouvelle image
                doc.setPropertyValue(prefix + ":image", (Serializable) mapImg);

                // An empty altImage leaves the existing alternative text unchanged.
                if (!Strings.isNullOrEmpty(altImage)) {
                    // Mise à jour de l'altImage
                    doc.setPropertyValue(prefix + ":altImage", altImage);
                }
            } else if (actions.contains(REMOVE_IMG_ACTION)) { // S'il s'agit d'une suppression d'image
                // Suppression de l'image
                doc.setPropertyValue(prefix + ":image", null);
                // Removing the image also clears its alternative text.
                doc.setPropertyValue(prefix + ":altImage", null);
            }
        }
    }

    /**
     * Mise à jour des fichiers (blobs) du document
     * 
     * @param blobs contenant le document à mettre à jour
     * @throws NuxeoCladeException en cas de problèmes sur les fichiers
     */
    private void manageBlobs(BlobList blobs) throws NuxeoCladeException {

        // Si on a bien un blob
        if (blobs != null) {
            final String type = doc.getType();

            // On récupère la liste des blobs du document pour les conserver
            final BlobList docBlobs = getDocBlobList(type);
            // index walks the caller's blobs, and blobIndex points into docBlobs. docBlobs holds
            // the image (if any), then the main file, then the associated files.
            int index = 0; // Index du fichier à ajouter, remplacer ou à supprimer
            int blobIndex = 0; // index de la position du blob dans le document

            displayActionsAndBlobs("Mise à jour du ou des fichiers", doc, actions, blobs);

            for (final String actionId : actions) {
                // "REMOVE:ab12" gives action "REMOVE" and digest "ab12". A bare action leaves
                // digest null.
                final String[] actionSplit = actionId.split(":");
                final String action = actionSplit[0];
                String digest = null;

                // L'action contient un digest, donc une action de suppression ou de remplacement
                // un unique blob à a mettre à jour ou à supprimer
                if (actionSplit.length > 1) {
                    digest = actionSplit[1];
                }
                switch (action) {
                case ADD_ACTION: // Ajout de fichier
                    // L'action ne doit pas être sur un digest, il s'agit d'un ajout de fichier que l'on
                    // cherche à identifier dans le document, donc si il est déjà présent, une exception est levée
                    final StringBuilder buffer = new StringBuilder();
                    // Hashes the new blob once. The hex digest comes back through buffer, so the
                    // duplicate check and the stored digest share that single computation. Adding
                    // content already present on the document aborts the update.
                    blobIndex = getBlobIndex(blobs.get(index), docBlobs, buffer); // On récupère le futur nouveau
                                                                                  // digest pour doublon
                    // On n'ajoute que si le fichier ne se trouve pas déjà dans le document
                    if (blobIndex == -1) {
                        final Blob curBlob = blobs.get(index);

                        curBlob.setDigest(buffer.toString()); // On fixe au fichier le digest
                        docBlobs.add(curBlob); // Le fichier n'existant pas, on l'ajoute
                    } else {
                        final String msg = "Impossible d'ajouter le fichier " + blobs.get(index).getFilename() + " car ce dernier est déjà présent dans le document "
                                + doc.getTitle();
                        throw new NuxeoCladeException(msg);
                    }
                    break;

                case REPLACE_ACTION: // Remplacement du fichier, on recherche l'index du digest pour le remplacer
                                     // par le nouveau
                    // On recherche si le blob existe dans la liste
                    blobIndex = getBlobIndex(digest, docBlobs);

                    // Si le fichier est déjà présent, à remplacer
                    if (blobIndex != -1) {
                        // The replacement takes the next caller blob in order. Its digest is
                        // recomputed so later lookups match its new content.
                        final Blob curBlob = blobs.get(index);
                        curBlob.setDigest(getBlobDigest(curBlob)); // On fixe au fichier le digest

                        // Substitution du fichier
                        docBlobs.set(blobIndex, curBlob);
                    } else {
                        final String msg = "Impossible de remplacer le fichier de digest " + digest + " car ce dernier n'est pas présent dans le document "
                                + doc.getTitle();
                        throw new NuxeoCladeException(msg);
                    }
                    break;

                // REMOVE consumes no caller blob, so index is decremented to cancel the increment
                // at the loop end. E.g. actions [REMOVE:d1, ADD] with one blob: ADD still uses
                // blobs.get(0).
                case REMOVE_ACTION: // Suppression du fichier, on recherche l'index de son digest dans la liste
                                    // des blobs pour le supprimer
                    // On recherche si le blob existe dans la liste
                    blobIndex = getBlobIndex(digest, docBlobs);

                    // Si le fichier est déjà présent, à supprimer
                    if (blobIndex != -1) {
                        // Suppression du fichier à supprimer
                        docBlobs.remove(blobIndex);

                        // On a supprimé un élément dans la liste des fichiers, donc on doit le prendre en
                        // compte et décrémenter l'index des fichiers
                        index--;
                    } else {
                        final String msg = "Impossible de supprimer le fichier de digest " + digest + " car ce dernier n'est pas présent dans le document "
                                + doc.getTitle();
                        throw new NuxeoCladeException(msg);
                    }
                    break;

                // Unknown action names abort the whole update. Earlier actions in the list have
                // only changed docBlobs, which is not yet written to the document.
                default:
                    // le type d'action utilisateur fourni est incohérent, donc on lève une exception
                    final String msg = "L'action " + action + " est invalide sur les fichiers du document " + doc.getTitle();

                    throw new NuxeoCladeException(msg);
                }

                // Incrément de l'index du blob dans la liste fournie par l'utilisateur
                index++;
            }

            // Changement des fichiers sur le document s'il y'a des blobs dans la liste
            final List<Map<String, Object>> listMapAssoc = new ArrayList<Map<String, Object>>();
            Map<String, Object> mapPrinc = new HashMap<String, Object>();
            Map<String, Object> map = null;
            int start = 0;

            // On vérifie si on a une image dans la liste
            final Map<String, Object> mapImg = (Map<String, Object>) doc.getPropertyValue("clc:image");

            // An image occupies slot 0 of docBlobs, so the file lists start at 1. E.g. [image,
            // a.pdf, b.pdf] gives main file a.pdf and associated files [b.pdf].
            if (mapImg.get("contenu") != null) {
                start++;
            }

            // Construction de la liste des fichiers du document
            for (int i = start; i < docBlobs.size(); i++) {
                // Le premier élément de la liste des blobs sera le fichier principal puis tous les autres
                // seront des fichiers associés
                if (i == start) {
                    // Dans l'API, le type espace capi n'a pas de fichier principal mais un simple blob
                    if (!"EspaceCapi".equals(type)) {
                        // For EspaceCapi no main-file map is built.
                        final String nom = docBlobs.get(start).getFilename();
                        mapPrinc.put("nom", nom);
                        mapPrinc.put("contenu", docBlobs.get(start));
                        mapPrinc.put("status", "");

                        // Labels come only from the table, and a file without one gets "". status
                        // is reset to "" on every rebuilt entry.
                        if (libelles.containsKey(nom)) {
                            mapPrinc.put("libelle", libelles.get(nom));
                        } else {
                            mapPrinc.put("libelle", "");
                        }
                    }
                } else { // Les autres éléments forment la liste des fichiers associés
                    map = new HashMap<String, Object>();
                    final String nom = docBlobs.get(i).getFilename();
                    map.put("nom", nom);
                    map.put("contenu", docBlobs.get(i));
                    map.put("status", "");

                    if (libelles.containsKey(nom)) {
                        map.put("libelle", libelles.get(nom));
                    } else {
                        map.put("libelle", "");
                    }

                    listMapAssoc.add(map);
                }
            }

            // Mise à jour des fichiers
            if (!"EspaceCapi".equals(type)) {
                // Not written for EspaceCapi. If every file was removed, an empty map and an empty
                // list are written.
                doc.setPropertyValue("clc:fichierprinc", (Serializable) mapPrinc);
                doc.setPropertyValue("clc:fichiersassoc", (Serializable) listMapAssoc);
            }
        }
    }

    /**
     * Getter pour afficher le contenu des actions et des fichiers utilisateurs (Debug)
     * @param title du message d'affichage
     * 
     * @param doc
     * @param actions
     * @param blobs
     */
    private void displayActionsAndBlobs(String title, DocumentModel doc, StringList actions, BlobList blobs) {
        final StringBuilder msg = new StringBuilder();

        if (log.isInfoEnabled()) {
            msg.append(title);
            msg.append(" sur le document ");
            msg.append(doc.getTitle());
            msg.append("\nACTIONS : \n");

            for (final String action : actions) {
                msg.append(action);
                msg.append("\n");
            }

            msg.append("\nBLOBS : \n");
            for (final Blob blob : blobs) {
                msg.append(blob.getFilename());
                msg.append(" ");
                msg.append(blob.getDigest());
                msg.append("\n");
            }

            log.info(msg.toString());
        }
    }

    /**
     * Obtenir l'index d'un blob par rapport à la liste
     * 
     * @param curBlob
     * @param docBlobs la liste des blobs du document
     * @param digest le digest du blob calculé
     * @return l'index du blob si il est trouvé dans la liste sinon -1
     */
    private int getBlobIndex(Blob curBlob, BlobList docBlobs, StringBuilder digest) throws NuxeoCladeException {
        // Appends to digest, so the builder must be empty on entry.
        digest.append(getBlobDigest(curBlob));

        return getBlobIndex(digest.toString(), docBlobs);
    }

    /**
     * Obtenir l'index d'un blob par rapport à la liste
     * 
     * @param blobDigest le digest du blob recherché
     * @param docBlobs la liste des blobs du document
     * @return l'index du blob si il est trouvé dans la liste sinon -1
     */
    private int getBlobIndex(String blobDigest, BlobList docBlobs) {
        int index = 0;

        for (final Blob blob : docBlobs) {
            // First match wins. Every blob in docBlobs must carry a non-null digest, and the
            // comparison is an exact string match.
            if (blob.getDigest().equals(blobDigest)) {
                return index;
            }

            index++;
        }

        return -1;
    }

    /**
     * Retourne l'empreinte du fichier passé en paramètre
     * @param blob
     * @return l'empreinte hexadécimale du fichier
     */
    protected String getBlobDigest(Blob blob) throws NuxeoCladeException {
        MessageDigest digest;

        try (InputStream in = blob.getStream()) {
            digest = MessageDigest.getInstance(DIGEST_ALGORITHM);
            // available() only sizes the read buffer, while the digest covers the whole stream. It
            // is clamped to 8192..65536, and 0 takes the maximum: 100 -> 8192, 20000 -> 20000,
            // 200000 -> 65536.
            int size = in.available();

            if (size == 0) {
                size = 65536;
            } else if (size < 8192) {
                size = 8192;
            } else if (size > 65536) {
                size = 65536;
            }

            final byte[] buf = new byte[size];
            int n;

            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
        } catch (final NoSuchAlgorithmException e) {
            throw new NuxeoCladeException("L'algorithme de hachage " + DIGEST_ALGORITHM + " n'est pas valide");
        } catch (final IOException e) {
            throw new NuxeoCladeException("Erreur de traitement du fichier " + blob.getFilename(), e);
        }

        // Hex encoding of the 16-byte MD5 result.
        return AbstractBinaryManager.toHexString(digest.digest());
    }

    /**
     * Lists the document's current files in a fixed order: image, main file (only when its name is
     * non-empty), then associated files. For EspaceCapi only the esc image is listed. manageBlobs
     * relies on this order when it skips slot 0 and takes the next blob as the main file.
     */
    private BlobList getDocBlobList(String type) {
        final BlobList blobList = new BlobList();
        Map<String, Object> mapImg = null;

        // L'objet espace capi
        if ("EspaceCapi".equals(type)) {
            mapImg = (Map<String, Object>) doc.getPropertyValue("esc:image");
            final Blob imgBlob = (Blob) mapImg.get("contenu");

            // On ajoute le fichier s'il y'en a un
            if (imgBlob != null) {
                blobList.add(imgBlob);
            }
        } else { // Les autres types héritant d'un contenu
            mapImg = (Map<String, Object>) doc.getPropertyValue("clc:image");
            final Blob imgBlob = (Blob) mapImg.get("contenu");

            if (imgBlob != null) {
                blobList.add(imgBlob);
            }

            final HashMap<String, Object> mapBlob = (HashMap<String, Object>) doc.getPropertyValue("clc:fichierprinc");

            // On récupère le fichier principal s'il y'en a un
            if (mapBlob != null && !mapBlob.isEmpty() && !Strings.isNullOrEmpty((String) mapBlob.get("nom"))) {
                blobList.add((Blob) mapBlob.get("contenu"));
            }

            final List<HashMap<String, Object>> listBlobs = (List<HashMap<String, Object>>) doc.getPropertyValue("clc:fichiersassoc");

            // On récupère les fichiers associés s'il y'en a
            if (listBlobs != null && !listBlobs.isEmpty()) {
                for (final HashMap<String, Object> map : listBlobs) {
                    blobList.add((Blob) map.get("contenu"));
                }
            }
        }

        return blobList;
    }
}
