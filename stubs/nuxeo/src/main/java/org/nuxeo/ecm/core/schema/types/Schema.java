/*
 * Stand-in for the Nuxeo host: a schema, its namespace and its fields.
 */
package org.nuxeo.ecm.core.schema.types;

import java.util.LinkedHashMap;
import java.util.Map;

import org.nuxeo.ecm.core.schema.Namespace;

public class Schema {

    private final String name;

    private final Namespace namespace;

    private final Map<String, Type> fields = new LinkedHashMap<>();

    public Schema(String name, Namespace namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public Namespace getNamespace() {
        return namespace;
    }

    /** Field types by local name, in declaration order. */
    public Map<String, Type> getFields() {
        return fields;
    }

    /** The name a property of this schema goes by: "prefix:field", or the bare field name. */
    public String qualify(String field) {
        return namespace.prefix.isEmpty() ? field : namespace.prefix + ":" + field;
    }
}
