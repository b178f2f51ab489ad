/*
 * Automation operation that creates a child document under the input folder from a property map,
 * optional attached files and optional permission changes, and answers with a JSON blob. The three
 * run overloads funnel into run(BlobList): calling with no file gives a null list and calling with
 * one file gives a one-element list. That method validates the request through checkInput and
 * builds the document in memory. It then fills the properties via checkGenericType and
 * DocumentHelper, maps the files in manageBlobs, persists the document, adjusts its ACP and saves
 * the session. Failures are reported as a JSON error blob with code 500 rather than thrown.
 */
package com.galrilix.clade.nuxeo.security.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.helper.AclUtils;
import com.galrilix.clade.nuxeo.helper.NuxeoHelper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.BlobList;
import org.nuxeo.ecm.automation.core.util.DocumentHelper;
import org.nuxeo.ecm.automation.core.util.Properties;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.PropertyException;
import org.nuxeo.ecm.core.api.security.ACP;
import org.nuxeo.ecm.core.query.sql.NXQL;

@Operation(id = CreateDocWithACL.ID, category = "DGA_CLADE", label = "Create document with ACL", description = "Create document with specific ACL")
public class CreateDocWithACL {

    public static final String ID = "DGA_CLADE.CreateDocWithACL";

    private static final Log log = LogFactory.getLog(CreateDocWithACL.class);

    /**
     * Session injectée.
     */
    @Context
    protected CoreSession session;

    /**
     * Required property map written onto the new document; manageBlobs also adds image keys to it,
     * and the same map is passed to DocUtils.getDocumentJSON for the response.
     */
    @Param(name = "metadatas", required = true)
    protected Properties metadatas;

    /**
     * When true, inheritance of parent permissions is blocked on the new document once it exists.
     */
    @Param(name = "block", required = false)
    protected Boolean block = false;

    /**
     * Permission entries handed to AclUtils.addACLToACP; null or empty leaves the ACP as read from
     * the new document.
     */
    @Param(name = "newAcls", required = false)
    protected Properties newAcls = null;

    @Param(name = "type")
    protected String type;

    @Param(name = "name")
    protected String name;

    /**
     * When non-empty, checkInput requires at least one file and manageBlobs treats the first file
     * as the image this text belongs to.
     */
    @Param(name = "altImage", required = false)
    protected String altImage;

    /**
     * Parent container of the new document; checkInput rejects it unless it is a folder.
     */
    @Param(name = "value")
    protected DocumentModel doc;

    /**
     * Properties représentant les libellés des documents joints à ajouter. La clé de la
     * propriété est le nom du fichier du blob associé.
     */
    @Param(name = "libelles", required = false)
    protected Properties libelles = new Properties();

    @OperationMethod
    public Blob run() {
        if (log.isInfoEnabled())
            log.info("Appel du service DGA_CLADE.CreateDocWithACL sans fichiers");
        // A null list means no files: checkInput lets it through and manageBlobs only logs.
        return this.run((BlobList) null);
    }

    @OperationMethod
    public Blob run(Blob blob) {
        if (log.isInfoEnabled())
            log.info("Appel du service avec un seul fichier");
        BlobList blobList = new BlobList();
        blobList.add(blob);
        return run(blobList);
    }

    @OperationMethod
    public Blob run(BlobList blobs) {

        // Flag indiquant si des changements ont été opérés : les droits.
        boolean permissionsChanged = false;

        // Falls back to the session attached to the input document when none was injected, since
        // the rest of the method queries, creates and saves through it.
        if (this.session == null) {
            log.info("Pas de session disponible : récupération deppuis le document : " + doc);
            this.session = this.doc.getCoreSession();
            log.info("Récupération de la session : " + this.session);
        }
        Principal principal = this.session.getPrincipal();
        log.info("Récupération du Principal : " + principal);
        String currentUser = principal.getName();
        log.info("Récupération de l'utilisateur courant : " + currentUser);

        Blob exceptionBlob;

        if (log.isInfoEnabled() && blobs != null && blobs.size() > 1)
            log.info("Appel du service DGA_CLADE.CreateDocWithACL avec " + blobs.size() + " fichiers");

        // Validation runs before anything is built, so a rejected request leaves the repository
        // unchanged.
        exceptionBlob = checkInput(blobs, principal, currentUser);
        if (exceptionBlob != null)
            return exceptionBlob;

        // Builds the document in memory only, at the parent's path with the given name and type;
        // nothing is stored until createDocument below.
        DocumentModel newDoc = this.session.createDocumentModel(doc.getPathAsString(), name, type);

        // Mise à jour des métadonnées
        if (this.metadatas != null && this.metadatas.size() != 0) {
            try {
                // The facet check precedes setProperties so that a facet added there is already on
                // the document when the properties are written.
                newDoc = checkGenericType(newDoc, this.metadatas);
                DocumentHelper.setProperties(session, newDoc, this.metadatas);
            } catch (IOException ioe) {
                String msg = "Erreur de mise à jour des métadonnées sur le document : "
                        + NuxeoHelper.displayDocInfos(this.doc, currentUser) + " : " + metadatas;
                log.error(msg, ioe);
                return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
            } catch (PropertyException pee) {
                String msg = "Erreur de métadonnées incompatibles sur le document : "
                        + NuxeoHelper.displayDocInfos(this.doc, currentUser) + " : " + metadatas;
                log.error(msg, pee);
                return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
            }
        } else {
            // An empty map is rejected like a null one, and nothing has been persisted at this
            // point.
            String msg = "Metadatas null. Création impossible du document : " + NuxeoHelper.displayDocInfos(doc, currentUser);
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        }

        // Set after setProperties, so it replaces any dc:creator value supplied in metadatas.
        newDoc.setPropertyValue("dc:creator", currentUser);

        // Files are attached before createDocument so they are stored with the first write of the
        // document.
        manageBlobs(blobs, newDoc);

        newDoc = session.createDocument(newDoc);

        // The ACP is read from the persisted document, so added entries and blocking apply on top
        // of what it received at creation.
        ACP acp = AclUtils.getDocACL(newDoc);

        // Si de nouvelles ACL sont à ajouter
        if (newAcls != null && newAcls.size() != 0) {
            acp = AclUtils.addACLToACP(newAcls, acp, currentUser, log, newDoc);
            permissionsChanged = true;
        }

        // The return value of blockInheritance is not consulted here; a requested block marks the
        // ACP for writing in every case.
        if (block) {
            acp.blockInheritance("local", currentUser);
            permissionsChanged = true;
            if (log.isInfoEnabled())
                log.info("Blocage des droits hérités sur le document : " + NuxeoHelper.displayDocInfos(doc, currentUser));
        }
        
        if (permissionsChanged) {
            // The ACP is written only when a change was made; the save that follows commits both
            // the creation and the permissions.
            newDoc.setACP(acp, true);
        }
        this.session.save();

        // Renvoi des données du document créé.
        return Blobs.createBlob(DocUtils.getDocumentJSON(this.metadatas, newDoc, this.session), "application/json");
    }

    /**
     * Returns an error blob for the first failed check, or null when all pass, in this order:
     * parent is a folder, a given file list is not empty, the user has WriteProperties on the
     * parent, an EspaceCapi carries clb:portail in metadatas, and a non-empty altImage comes with
     * at least one file.
     */
    private Blob checkInput(BlobList blobs, Principal principal, String currentUser) {
        if (!doc.isFolder()) {
            String msg = "Document parent non conforme. Création impossible du document : "
                    + NuxeoHelper.displayDocInfos(doc, currentUser);
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        }

        // A null list is accepted as no files, but a non-null empty list is refused.
        if (blobs != null && blobs.isEmpty()) {
            String msg = "impossible de cree le document, La liste des blobs est vide : "
                    + NuxeoHelper.displayDocInfos(doc, session.getPrincipal().getName()) + " : " + blobs;
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        }

        if (!this.session.hasPermission(principal, doc.getRef(), "WriteProperties")) {
            String msg = "L'utilisateur courant n'a pas les droits d'écriture sur le document parent. Création impossible du document : "
                    + NuxeoHelper.displayDocInfos(doc, currentUser);
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        }

        if ("EspaceCapi".equals(type) && !metadatas.containsKey("clb:portail")) {
            String msg = "L'espace de capitalisation : " + name + " ne possède pas d'indicateur de portail";
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        }

        // Example: altImage set and run() called without files gives a null list, which fails
        // here.
        if (!Strings.isNullOrEmpty(altImage) && (blobs == null || blobs.isEmpty())) {
            String msg = "Aucune image fournie pour le document : " + name;
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        }
        return null;
    }

    /**
     * Maps the files onto document properties by type: for EspaceCapi only the first file is used,
     * as esc:image; for any other type the files go to clc properties. Each file becomes a map
     * with nom and contenu; clc files also get libelle, looked up by filename in libelles and
     * empty when absent, and an empty status.
     */
    private void manageBlobs(BlobList blobs, DocumentModel newDoc) {
        // Selon le type de document en entrée :
        String typeDoc = newDoc.getType();
        Map<String, Object> map;
        if (blobs != null) {
            // Traitement des document selon le type de document
            if ("EspaceCapi".equals(typeDoc)) {
                map = new HashMap<>();
                map.put("nom", blobs.get(0).getFilename());
                map.put("contenu", blobs.get(0));
                newDoc.setPropertyValue("esc:image", (Serializable) map);
                // The empty value only registers the key in metadatas, which feeds the JSON
                // response built at the end of run.
                metadatas.put("esc:image", "");
                if (!Strings.isNullOrEmpty(altImage)) {
                    newDoc.setPropertyValue("esc:altImage", altImage);
                    metadatas.put("esc:altImage", "");
                }
            } else if (!"EspaceCapi".equals(typeDoc)) { // Le traitement est le
                // même pour les documents clade
                // et capellis s'il ne s'agit
                // pas d'espace de
                // capitalisation.
                List<Map<String, Object>> listMap = new ArrayList<>();
                map = new HashMap<>();
                int startIndex = 0;
                // S'il y a une image associée à un document capellis
                if (!Strings.isNullOrEmpty(altImage)) {
                    map.put("nom", blobs.get(0).getFilename());
                    map.put("contenu", blobs.get(0));
                    newDoc.setPropertyValue("clc:image", (Serializable) map);
                    newDoc.setPropertyValue("clc:altImage", altImage);
                    metadatas.put("clc:image", "");
                    metadatas.put("clc:altImage", "");
                    startIndex++;
                }
                // Example with altImage and three files: file 0 becomes clc:image, file 1
                // clc:fichierprinc, file 2 the only entry of clc:fichiersassoc; without altImage,
                // file 0 is the principal file and files 1 and 2 are associated files.
                if (blobs.size() > startIndex) {
                    String nom = blobs.get(startIndex).getFilename();
                    map.put("nom", nom);
                    map.put("contenu", blobs.get(startIndex));
                    if (libelles.containsKey(nom))
                        map.put("libelle", libelles.get(nom));
                    else
                        map.put("libelle", "");
                    map.put("status", "");
                    newDoc.setPropertyValue("clc:fichierprinc", (Serializable) map);
                }
                if (blobs.size() > startIndex + 1) {
                    for (int i = startIndex + 1; i < blobs.size(); i++) {
                        map = new HashMap<>();
                        String nom = blobs.get(i).getFilename();
                        map.put("nom", nom);
                        map.put("contenu", blobs.get(i));
                        if (libelles.containsKey(nom))
                            map.put("libelle", libelles.get(nom));
                        else
                            map.put("libelle", "");
                        map.put("status", "");
                        listMap.add(map);
                    }
                    newDoc.setPropertyValue("clc:fichiersassoc", (Serializable) listMap);
                }
            }
        } else {
            if (log.isInfoEnabled())
                log.info("Pas de prise en charge des blobs sur le document de type " + typeDoc);
        }
    }

    /**
     * Adds genericfacet to a DocNumerique whose clc:type matches the cft:type of at least one
     * document under /Configuration; other types, or a missing or empty clc:type, pass through
     * unchanged. NXQL.escapeString quotes the value so it enters the query as a string literal.
     */
    private DocumentModel checkGenericType(DocumentModel doc, Properties metadatas) {
        if ("DocNumerique".equals(doc.getType())) {
            String cladeType = metadatas.get("clc:type");
            if (!Strings.isNullOrEmpty(cladeType)) {
                DocumentModelList configsDocs = session.query(
                        "SELECT * FROM Document WHERE ecm:path STARTSWITH '/Configuration' AND cft:type = "
                                + NXQL.escapeString(cladeType));
                if (!configsDocs.isEmpty()) {
                    doc.addFacet("genericfacet");
                }
            }
        }
        return doc;
    }
}
