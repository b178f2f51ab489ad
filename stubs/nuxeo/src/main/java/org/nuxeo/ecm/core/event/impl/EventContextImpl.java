/*
 * Stand-in for the Nuxeo host: an event context holding plain arguments.
 */
package org.nuxeo.ecm.core.event.impl;

import org.nuxeo.ecm.core.event.EventContext;

public class EventContextImpl implements EventContext {

    protected final Object[] args;

    public EventContextImpl(Object... args) {
        this.args = args;
    }
}
