/*
 * Stand-in for the Nuxeo host: runs the listeners contributed for an event, synchronously, then
 * records document events in the audit.
 */
package org.nuxeo.ecm.core.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nuxeo.ecm.core.event.impl.DocumentEventContext;
import org.nuxeo.ecm.platform.audit.api.AuditReader;
import org.nuxeo.runtime.api.Framework;

public class EventService {

    private final Map<String, List<EventListener>> listeners = new HashMap<>();

    public void addListener(String eventName, EventListener listener) {
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
    }

    public void fireEvent(String name, EventContext context) {
        Event event = new Event(name, context);
        for (EventListener listener : listeners.getOrDefault(name, new ArrayList<>())) {
            listener.handleEvent(event);
        }
        // Audit entries are written here, after the listeners, for every document event; in Nuxeo
        // the audit records events through its own listener.
        if (context instanceof DocumentEventContext) {
            Framework.getService(AuditReader.class).log(name, (DocumentEventContext) context);
        }
    }
}
