/*
 * Stand-in for the Nuxeo host: a schema field named by schema and field name.
 */
package org.nuxeo.ecm.platform.query.core;

public class FieldDescriptor {

    public final String schema;

    public final String name;

    public FieldDescriptor(String schema, String name) {
        this.schema = schema;
        this.name = name;
    }
}
