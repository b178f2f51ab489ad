package com.galrilix.clade.nuxeo.core.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.core.operation.helper.PerfUtils;

import java.util.Date;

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
 * Supprime les documents d'une requete.
 * <br>
 * Cette opération pourrait être générique et étendu au proxy.
 *
 */
@Operation(id = DeleteQuery.ID, category = "DGA_CLADE", label = "Delete Query documents", description = "Delete documents based on a query")
public class DeleteQuery {

    /**
     * ID de l'operation
     */
    public static final String ID = "DGA_CLADE.DeleteQuery";

    /**
     * Le logger.
     */
    private static final Log log = LogFactory.getLog(DeleteQuery.class);

    /**
     * Session nuxeo utilisée pour la requese
     */
    @Context
    protected CoreSession session;

    /**
     * Paramètre : la requête de sélection des documents à supprimer.
     */
    @Param(name = "query")
    protected String query;

    /**
     * Nom du repo passé en paramètre de l'opération
     */
    @Param(name = "repo", required = false)
    protected String repository = "default";

    /**
     * Operation method.
     *
     * @return la réponse JSON.
     */
    @OperationMethod
    public Blob run() {

        final Date startDate = PerfUtils.startMethod(ID);

        // Only a session opened here is closed here
        boolean openedHere = false;
        if (session == null) {
            session = CoreInstance.openCoreSession(repository);
            openedHere = true;
        }

        try {
            log.info("Requête de suppression : " + query);
            final DocumentModelList docs = session.query(query);
            if (!docs.isEmpty()) {
                for (DocumentModel doc : docs) {
                    final String id = doc.getId();
                    log.info(" Suppression du document : " + id);
                    session.removeDocument(doc.getRef()); // save the document
                    // immediatly
                    session.save();
                    log.info("---> Document : " + id + " supprimé!");
                }
            } else {
                log.error("Aucun document à supprimer");
            }

        } catch (Exception e) {
            final String msg = "Erreur lors de la suppression des documents : " + e.getMessage();
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        } finally {
            if (openedHere) {
                session.close();
            }

            PerfUtils.endMethod(ID, startDate);
        }
        return Blobs.createBlob(new JSONObject().element("return", "OK").toString(), "application/json");
    }
}
