/*
 * Nuxeo Automation operation that checks the caller's read-properties permission, then returns a
 * JSON blob built from the input document, the optional logs and the repository name.
 */
package com.galrilix.clade.nuxeo.audit.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;

import javax.ws.rs.core.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.Properties;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.security.SecurityConstants;

/**
 * A simple operation that return the audit logs of a document
 */
@Operation(id = GetAuditDocument.ID, category = "DGA_CLADE", label = "get audit of Document", description = "get the audit of document")
public class GetAuditDocument {

    /**
     * Id also referenced by the Operation annotation above.
     */
    public static final String ID = "DGA_CLADE.GetAuditDocument";
	private static final Log log = LogFactory.getLog(GetAuditDocument.class);	

    /**
     * Injected when available; run falls back to the document's own session if it is null.
     */
    @Context
    protected CoreSession session;

    @Param(name = "value")
    protected DocumentModel doc;

    /**
     * Optional, so it may be null when passed to the JSON builder.
     */
    @Param(name = "logs", required = false)
    protected Properties logs;

    @OperationMethod
    public Blob run() {

        if (session == null) {
            session = doc.getCoreSession();
        }
        // Checks READ_PROPERTIES for the session's own principal on this document.
        if (!session.hasPermission(session.getPrincipal(), doc.getRef(),
                SecurityConstants.READ_PROPERTIES)) {
            String msg = "l'utilisateur courant ne peut pas consulter la liste d'audit";
			log.error(msg);
            // Denial returns a normal JSON blob with code "500" instead of throwing, so callers
            // must inspect the content.
            return  Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        }
        return  Blobs.createBlob(DocUtils.getAuditDocumentJSON(logs, doc, session.getRepositoryName()), "application/json");
    }
}
