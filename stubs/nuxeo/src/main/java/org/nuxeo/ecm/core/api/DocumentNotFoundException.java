/*
 * Stand-in for the Nuxeo host: thrown when a referenced document, or the parent of a new one, does
 * not exist.
 */
package org.nuxeo.ecm.core.api;

public class DocumentNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DocumentNotFoundException(String message) {
        super(message);
    }
}
