/*
 * Stand-in for the Nuxeo host: a list of documents, with the number of matches before any limit.
 */
package org.nuxeo.ecm.core.api;

import java.util.List;

public interface DocumentModelList extends List<DocumentModel> {

    long totalSize();
}
