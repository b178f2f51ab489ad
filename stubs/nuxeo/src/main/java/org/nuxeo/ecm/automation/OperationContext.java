/*
 * Stand-in for the Nuxeo host: the session and input an operation runs with.
 */
package org.nuxeo.ecm.automation;

import org.nuxeo.ecm.core.api.CoreSession;

public class OperationContext {

    private final CoreSession session;

    private Object input;

    public OperationContext(CoreSession session) {
        this.session = session;
    }

    public CoreSession getCoreSession() {
        return session;
    }

    public Object getInput() {
        return input;
    }

    public void setInput(Object input) {
        this.input = input;
    }
}
