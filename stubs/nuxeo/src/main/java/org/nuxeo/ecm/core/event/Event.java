/*
 * Stand-in for the Nuxeo host: a named event and its context.
 */
package org.nuxeo.ecm.core.event;

public class Event {

    private final String name;

    private final EventContext context;

    public Event(String name, EventContext context) {
        this.name = name;
        this.context = context;
    }

    public String getName() {
        return name;
    }

    public EventContext getContext() {
        return context;
    }
}
