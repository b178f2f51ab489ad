/*
 * Stand-in for the Nuxeo host: a property that cannot be read or written.
 */
package org.nuxeo.ecm.core.api;

public class PropertyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PropertyException(String message) {
        super(message);
    }
}
