/*
 * Stand-in for the Nuxeo host: life cycle state names.
 */
package org.nuxeo.ecm.core.api;

public final class LifeCycleConstants {

    public static final String DELETED_STATE = "deleted";

    private LifeCycleConstants() {
    }
}
