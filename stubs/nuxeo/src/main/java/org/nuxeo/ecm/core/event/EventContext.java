/*
 * Stand-in for the Nuxeo host: what an event carries.
 */
package org.nuxeo.ecm.core.event;

public interface EventContext {
}
