package com.galrilix.clade.nuxeo.core.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.CopyOrMoveUtils;
import com.galrilix.clade.nuxeo.core.operation.helper.PerfUtils;

import java.util.Date;

import javax.ws.rs.core.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.Properties;
import org.nuxeo.ecm.automation.core.util.StringList;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

/**
 * Operation to copy a specific doc to a new destination.
 */
@Operation(id = CopyDocument.ID, category = "DGA_CLADE", label = "Copy Doc", description = "Copy a specific document to a new destination")
public class CopyDocument {

    /**
     * ID de l'operation
     */
    public static final String ID = "DGA_CLADE.CopyDocument";

    /**
     * Le logger.
     */
    private static final Log log = LogFactory.getLog(CopyDocument.class);

    /**
     * Session nuxeo utilisée pour la requese
     */
    @Context
    protected CoreSession session;

    /**
     * Parametres : la destination du nouveau document.
     */
    @Param(name = "destination")
    protected DocumentModel destination;
    /**
     * Le document à copier.
     */
    @Param(name = "value")
    protected DocumentModel doc;

    /**
     * La liste des métadonnées que l'on veut changer dans le document de destination
     */
    @Param(name = "metadatas", required = false)
    protected Properties metadatas;

    /**
     * Les schémas à excuclure à la copie
     */
    @Param(name = "excludes", required = false)
    protected StringList excludes;

    /**
     * Operation method.
     *
     * @return la réponse de la copie.
     */
    @OperationMethod
    public Blob run() {
        final Date startDate = PerfUtils.startMethod(ID);

        if (session == null) {
            session = doc.getCoreSession();
        }
        try {
            return CopyOrMoveUtils.copyOrMovedocument(session, doc, destination, metadatas, excludes, true, log);
        } finally {
            PerfUtils.endMethod(ID, startDate);
        }

    }
}
