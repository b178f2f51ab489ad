/*
 * Stand-in for the Nuxeo host: one property of a document model, read and written through it.
 */
package org.nuxeo.ecm.core.api.model;

import java.io.Serializable;

import org.nuxeo.ecm.core.api.DocumentModel;

public class Property {

    private final DocumentModel doc;

    private final String name;

    public Property(DocumentModel doc, String name) {
        this.doc = doc;
        this.name = name;
    }

    /** The prefixed name, such as "clc:titre". */
    public String getName() {
        return name;
    }

    public Serializable getValue() {
        return doc.getPropertyValue(name);
    }

    public void setValue(Object value) {
        doc.setPropertyValue(name, (Serializable) value);
    }
}
