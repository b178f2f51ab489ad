/*
 * Stand-in for the Nuxeo host: a query that cannot be parsed, or that names an unknown property
 * or type.
 */
package org.nuxeo.ecm.core.query;

public class QueryParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public QueryParseException(String message) {
        super(message);
    }
}
