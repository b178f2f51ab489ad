/*
 * Read-only automation operation that returns the ACL of the input document as a JSON blob built
 * by DocUtils.getACLJSON, without changing the document.
 */
package com.galrilix.clade.nuxeo.security.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;

import javax.ws.rs.core.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

@Operation(id = GetDocumentACL.ID, category = "DGA_CLADE", label = "Get ACL", description = "Get ACL on a specific document")
public class GetDocumentACL {

    public static final String ID = "DGA_CLADE.GetDocumentACL";

    private static final Log log = LogFactory.getLog(GetDocumentACL.class);

    /**
     * Session injectée.
     */
    @Context
    protected CoreSession session;

    @Param(name = "value")
    protected DocumentModel doc;

    @OperationMethod
    public Blob run() {

        // Falls back to the input document's own session when none was injected, because
        // getACLJSON is handed this session.
        if (session == null) {
            this.session = this.doc.getCoreSession();
        }

        if (log.isInfoEnabled())
            log.info("Renvoi des ACLS du document : " + this.doc.getTitle());

        return Blobs.createBlob(DocUtils.getACLJSON(this.doc, this.session), "application/json");
    }

}
