/*
 * Stand-in for the Nuxeo host: the context of a document event.
 */
package org.nuxeo.ecm.core.event.impl;

import java.security.Principal;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

public class DocumentEventContext extends EventContextImpl {

    private final CoreSession session;

    private final Principal principal;

    public DocumentEventContext(CoreSession session, Principal principal, DocumentModel source) {
        super(source);
        this.session = session;
        this.principal = principal;
    }

    public DocumentModel getSourceDocument() {
        return (DocumentModel) args[0];
    }

    public CoreSession getCoreSession() {
        return session;
    }

    public Principal getPrincipal() {
        return principal;
    }
}
