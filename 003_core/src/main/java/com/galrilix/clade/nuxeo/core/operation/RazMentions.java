/*
 * Clears clc:mentions on DocNumerique documents and returns a JSON object whose return field holds
 * a status text. With an input document, only that document is processed. Without one, a query
 * finds the live, visible DocNumerique documents that have mentions, and each of them is cleared.
 */
package com.galrilix.clade.nuxeo.core.operation;

import javax.ws.rs.core.Context;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;

/**
 * Opération automation pour effacer les mentions d'un document
 *
 */
@Operation(id = RazMentions.ID, category = "DGA_CLADE", label = "Reset notices mentions", description = "Reset notices mentions")
public class RazMentions {

    public static final String ID = "DGA_CLADE.RazMentions";
    private static final Log log = LogFactory.getLog(RazMentions.class);

    @Context
    protected CoreSession session;

    @Param(name = "value", required = false)
    protected DocumentModel doc;

    @Param(name = "repo", required = false)
    protected String repository = "default";

    @OperationMethod
    public Blob run() {

        String result = null;

        // Only a session opened here is closed here
        boolean openedHere = false;
        if (session == null) {
            session = CoreInstance.openCoreSession(repository);
            openedHere = true;
        }

        try {
            DocumentModelList docs;
            // A non-DocNumerique input is only logged; its message is still returned in the return
            // field rather than as an error code.
            if (doc != null) {
                if ("DocNumerique".equals(doc.getType())) {
                    updateDocMentions(session, doc);
                    result = "Remise à zéro des mention du document "+doc.getTitle();
                } else {
                    result = "Le document "+doc.getTitle()+" n'est pas de type DocNumerique";
                    log.error(result);
                }
            } else {
                // Excludes hidden documents, checked-in versions and deleted documents, so only
                // live documents are reset.
                docs = session.query("SELECT * FROM DocNumerique WHERE clc:mentions/* IS NOT NULL AND ecm:mixinType != 'HiddenInNavigation' AND ecm:isCheckedInVersion = 0 AND ecm:currentLifeCycleState != 'deleted'");
                if (!docs.isEmpty()) {
                    for (DocumentModel curDoc:docs) {
                        updateDocMentions(session, curDoc);
                    }
                    // The count is the number of query results; e.g. 3 matches give 'Remise à zéro
                    // des mentions de 3 documents'.
                    result = "Remise à zéro des mentions de "+docs.size()+" documents";
                } else {
                    result = "Aucun document à traiter";
                    log.info(result);
                }
            }

            // Every path, including the type-mismatch case, returns the same one-field JSON shape.
            return Blobs.createBlob(new JSONObject().element("return", result).toString(), "application/json");
        } finally {
            if (openedHere) {
                session.close();
            }
        }
    }

    private void updateDocMentions(CoreSession session, DocumentModel doc) {
        String[] mentions = (String[]) doc.getPropertyValue("clc:mentions");
        // Saves only when the array holds at least one value, so documents without mentions are
        // not rewritten.
        if (mentions != null && mentions.length!=0) {
            doc.setPropertyValue("clc:mentions", null);
            session.saveDocument(doc);
            session.save();
            log.info("Mise à zéro des mentions du document "+doc.getTitle());
        }
    }
}
