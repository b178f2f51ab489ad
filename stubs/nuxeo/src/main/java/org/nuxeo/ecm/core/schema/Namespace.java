/*
 * Stand-in for the Nuxeo host: the namespace of a schema and the prefix of its property names.
 */
package org.nuxeo.ecm.core.schema;

public class Namespace {

    public final String uri;

    public final String prefix;

    public Namespace(String uri, String prefix) {
        this.uri = uri;
        this.prefix = prefix;
    }
}
