/*
 * Updates a document's metadata and files as an Automation operation, then saves it and returns a
 * JSON blob of the document, or of an error with code "500" instead of throwing. The no-input run
 * passes null to run(BlobList), which checks the inputs and the version value, applies metadatas
 * through DocumentHelper, and rewrites the file properties in manageBlobs. It then sets the
 * versioning option in the context data before saving.
 */
package com.galrilix.clade.nuxeo.core.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.helper.NuxeoHelper;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Serializable;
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
import org.nuxeo.ecm.core.api.VersioningOption;

/**
 * Opération de mise à jour d'un document
 *
 */

@Operation(id = UpdateDocument.ID, category = "DGA_CLADE", label = "Update Document", description = "update a document")
public class UpdateDocument {
    /** Identifiant de l'opération. */
    public static final String ID = "DGA_CLADE.UpdateDocument";

    /** Classe de log */
    private static final Log log = LogFactory.getLog(UpdateDocument.class);

    /**
     * May be absent; run(BlobList) then falls back to the document's own session.
     */
    @Context
    protected CoreSession session;

    @Param(name = "metadatas", required = false)
    protected Properties metadatas;

    @Param(name = "value")
    protected DocumentModel doc;

    @Param(name = "version", values = { "NONE", "MINOR", "MAJOR" }, required = false)
    protected String version = "NONE";

    /**
     * The version value is upper-cased before lookup here, so "minor" and "Major" are accepted.
     */
    private List<String> lstVersionAllowed = Lists.newArrayList("NONE", "MINOR", "MAJOR");

    /**
     * @return Opération Automation
     */
    @OperationMethod
    public Blob run() {
        if (log.isInfoEnabled()) {
            log.info("Appel du service DGA_CLADE.UpdateDocument sans fichiers");
        }

        // Null means a metadata-only update; run(BlobList) rejects it if metadatas is also null.
        return run(null);
    }

    /**
     * @param blobs
     * @return le json du document mis à jour ou de l'erreur
     */
    @OperationMethod
    public Blob run(BlobList blobs) {
        // Using the session that loaded the document keeps saveDocument and save on that same
        // session.
        if (session == null) {
            session = doc.getCoreSession();
        }

        // A non-null but empty metadatas with null blobs passes this check and ends in a save with
        // no changes.
        if (metadatas == null && blobs == null) {
            final String msg = "Il faut insérer des métadonnées pour la mise à jour : " + NuxeoHelper.displayDocInfos(doc, session.getPrincipal().getName()) + " : " + metadatas;
            log.error(msg);

            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        } else if (blobs != null && blobs.isEmpty()) {
            // Rejecting an empty list here lets manageBlobs read blobs.get(0) without a size
            // check.
            final String msg = "Erreur de mise à jour, La liste des blobs est vide : " + NuxeoHelper.displayDocInfos(doc, session.getPrincipal().getName()) + " : " + blobs;
            log.error(msg);

            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        } else {
            // Bloc permettant de gérer les versions du document
            if (!lstVersionAllowed.contains(version.toUpperCase())) {
                // Reached for any value outside NONE, MINOR and MAJOR after upper-casing, before
                // anything on the document is modified.
                final String msg = "Le type de version : " + version + " n'est pas valide";

                log.error(msg);

                return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
            } else {
                // An IOException from setProperties returns error JSON before any file change or
                // save happens.
                if (metadatas != null && metadatas.size() != 0) {
                    try {
                        // ajout des metadonnées
                        DocumentHelper.setProperties(session, doc, metadatas);
                    } catch (final IOException e) {
                        final String msg = "Erreur de mise à jour des métadonnées sur le document : " + NuxeoHelper.displayDocInfos(doc, session.getPrincipal().getName()) + " : " + metadatas;
                        log.error(msg);

                        return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
                    }
                }

                // On attache les pièces jointes au document, si il y'a des blobs à attacher
                manageBlobs(blobs);

                // enregistrement du document, version majeure ou mineure du document si la valeur de {version} est
                // differente de NONE
                if (!"NONE".equals(version.toUpperCase())) {
                    // By this point the version is MINOR or MAJOR, so the else branch covers MAJOR
                    // alone; "major" becomes MAJOR and selects VersioningOption.MAJOR.
                    if ("MINOR".equals(version.toUpperCase())) {
                        doc.putContextData("VersioningOption", VersioningOption.MINOR);
                    } else {
                        doc.putContextData("VersioningOption", VersioningOption.MAJOR);
                    }
                }

                // saveDocument returns the stored model; reassigning doc makes the returned JSON
                // reflect the saved state, and session.save() then persists the session's changes.
                doc = session.saveDocument(doc);
                session.save();

                return Blobs.createBlob(DocUtils.getDocumentJSON(metadatas, doc, session), "application/json");
            }
        }
    }

    /**
     * Attache les fichiers au document
     * 
     * @param blobs liste des pièces jointes
     */
    private void manageBlobs(BlobList blobs) {
        // The first blob becomes clc:fichierprinc and the others become clc:fichiersassoc,
        // replacing earlier values; with 3 blobs, blobs[0] is principal and blobs[1..2] form two
        // associated entries.
        if (blobs != null) {
            final List<Map<String, Object>> listMap = new ArrayList<Map<String, Object>>();
            Map<String, Object> map = new HashMap<String, Object>();

            map.put("nom", blobs.get(0).getFilename());
            map.put("contenu", blobs.get(0));
            map.put("status", "");

            // Only nom, contenu and status are written, so any libelle from the previous
            // principal-file value is not carried into the new one.
            doc.setPropertyValue("clc:fichierprinc", (Serializable) map);

            // S'il y'a des pièces jointes
            if (blobs.size() > 1) {
                // Pour tous les blobs fournis en entrée
                for (int i = 1; i < blobs.size(); i++) {
                    map = new HashMap<String, Object>();
                    map.put("nom", blobs.get(i).getFilename());
                    map.put("contenu", blobs.get(i));
                    map.put("status", "");

                    listMap.add(map);
                }

                // Set only when more than one blob is given, so a single-blob update leaves the
                // existing associated files in place.
                doc.setPropertyValue("clc:fichiersassoc", (Serializable) listMap);
            }
        }
    }
}
