/*
 * Stand-in for the Nuxeo host: a listener contributed for some event names.
 */
package org.nuxeo.ecm.core.event;

public interface EventListener {

    void handleEvent(Event event);
}
