package com.galrilix.clade.nuxeo.core.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.core.operation.helper.TypeUtils;

import javax.ws.rs.core.Context;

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

/**
 * Opération de suppression d'un type générique de la configuration d'un portail
 *
 */

@Operation(id = RemoveType.ID, category = "DGA_CLADE", label = "remove a generic type", description = "remove a generic type")
public class RemoveType {
    /** Identifiant de l'opération */
    public static final String ID = "DGA_CLADE.RemoveType";

    private static final Log log = LogFactory.getLog(RemoveType.class);

    @Context
    protected CoreSession session;

    @Param(name = "type")
    protected String type;

    @Param(name = "portal")
    protected String portal;

    /**
     * Read only when no session is injected, to choose the repository to open.
     */
    @Param(name = "repo", required = false)
    protected String repository = "default";

    /**
     * Execution de l'opération pour le type de document générique passé en paramètre
     * 
     * @return le json de réponse de la suppression
     */
    @OperationMethod
    public Blob run() {
        // Only a session opened here is closed here
        boolean openedHere = false;
        if (session == null) {
            session = CoreInstance.openCoreSession(repository);
            openedHere = true;
        }

        try {
            final DocumentModel config = TypeUtils.getOrCreateConfiguration(session);
            // Null when the portal configuration holds no such type.
            final DocumentModel configType = TypeUtils.getGenericType(config, type, portal);
            // Si le type existe => on le supprime
            String msg;

            if (configType != null) {
                session.removeDocument(configType.getRef());
                // Persists the removal before the success response is built.
                session.save();
                msg = "le type : " + type + " a été supprimé avec succes de la configuration du portail " + portal;
                log.info(msg);
                return Blobs.createBlob(DocUtils.getResponseForGenericType(msg), "application/json");
            } else {
                msg = "Impossible de supprimer ce type, le type " + type
                        + " n'existe pas dans la configuration du portail " + portal;
                log.error(msg);
                // A missing type does not throw. The caller gets an error JSON with code "500",
                // and nothing is removed.
                return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
            }
        } finally {
            // The session opened above is closed on every exit path; an injected one stays open.
            if (openedHere) {
                session.close();
            }
        }
    }
}
