/*
 * Moves the input document under the destination document by delegating to CopyOrMoveUtils, which
 * also builds the returned blob. The duration of the call is recorded with PerfUtils.
 */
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
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

/**
 * Operation Automation servant à déplacer un document dans un nouveau répertoire
 *
 */
@Operation(id = MoveDocument.ID, category = "DGA_CLADE", label = "Move Doc", description = "Move a specific document to a new destination")
public class MoveDocument {

    public static final String ID = "DGA_CLADE.MoveDocument";

    private static final Log log = LogFactory.getLog(MoveDocument.class);

    @Context
    protected CoreSession session;

    @Param(name = "destination")
    protected DocumentModel destination;

    @Param(name = "value")
    protected DocumentModel doc;

    /**
     * Optional properties passed unchanged to CopyOrMoveUtils.
     */
    @Param(name = "metadatas", required = false)
    protected Properties metadatas;

    @OperationMethod
    public Blob run() {
        
        Date startDate = PerfUtils.startMethod(MoveDocument.ID);

        if (session == null) {
            // Without an injected session, the document's own session performs the move.
            session = doc.getCoreSession();
        }

        try {
            // The result of CopyOrMoveUtils is returned as is, whether it reports success or an
            // error.
            return CopyOrMoveUtils.copyOrMovedocument(session, doc, destination, metadatas, null, false, log);
        }
        finally {
            // Runs even when the move throws, so the end of the call is still recorded.
            PerfUtils.endMethod(MoveDocument.ID, startDate);
        }
    }
}
