/*
 * Stand-in for the Nuxeo host: a property that no schema of the document defines.
 */
package org.nuxeo.ecm.core.api.model;

import org.nuxeo.ecm.core.api.PropertyException;

public class PropertyNotFoundException extends PropertyException {

    private static final long serialVersionUID = 1L;

    public PropertyNotFoundException(String path) {
        super("Property not found: " + path);
    }
}
