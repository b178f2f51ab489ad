/*
 * Returns the application version as JSON, built by DocUtils from the three constants below. A
 * session is opened on the requested repository only when none is injected.
 */
package com.galrilix.clade.nuxeo.core.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;

import javax.ws.rs.core.Context;

import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;

/**
 * opération automation pour obtenir la version du produit
 *
 */
@Operation(id = GetVersion.ID, category = "DGA_CLADE", label = "Get application version", description = "Get the full version of the application")
public class GetVersion {

    public static final String ID = "DGA_CLADE.GetVersion";

    /**
     * The major, minor and build parts are passed separately to DocUtils.getVersionJSON.
     */
    public static final String VERSION_MAJOR = "1";

    public static final String VERSION_MINOR = "0";

    public static final String VERSION_BUILD_NUMBER = "0000022";

    @Context
    protected CoreSession session;

    @Param(name = "repo", required = false)

    protected String repository = "default";

    @OperationMethod
    public Blob run() {
        // Only a session opened here is closed here
        boolean openedHere = false;
        if (session == null) {
            // Opened on the repo parameter, which defaults to 'default'.
            session = CoreInstance.openCoreSession(repository);
            openedHere = true;
        }

        try {
            // The finally block runs after the blob is built, so the session is still open while
            // DocUtils uses it.
            return Blobs.createBlob(DocUtils.getVersionJSON(session, VERSION_MAJOR, VERSION_MINOR, VERSION_BUILD_NUMBER), "application/json");
        } finally {
            if (openedHere) {
                session.close();
            }
        }
    }
}
