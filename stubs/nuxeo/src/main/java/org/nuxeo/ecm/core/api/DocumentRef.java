/*
 * Stand-in for the Nuxeo host: a reference to a document, by id or by path.
 */
package org.nuxeo.ecm.core.api;

public interface DocumentRef {
}
