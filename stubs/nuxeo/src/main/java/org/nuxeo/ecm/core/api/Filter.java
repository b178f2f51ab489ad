/*
 * Stand-in for the Nuxeo host: an extra test on query results.
 */
package org.nuxeo.ecm.core.api;

public interface Filter {

    boolean accept(DocumentModel doc);
}
