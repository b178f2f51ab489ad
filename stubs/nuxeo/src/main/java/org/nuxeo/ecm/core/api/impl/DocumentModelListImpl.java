/*
 * Stand-in for the Nuxeo host: the plain list of documents.
 */
package org.nuxeo.ecm.core.api.impl;

import java.util.ArrayList;
import java.util.Collection;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;

public class DocumentModelListImpl extends ArrayList<DocumentModel> implements DocumentModelList {

    private static final long serialVersionUID = 1L;

    private long totalSize = -1;

    public DocumentModelListImpl() {
    }

    public DocumentModelListImpl(Collection<DocumentModel> docs, long totalSize) {
        super(docs);
        this.totalSize = totalSize;
    }

    @Override
    public long totalSize() {
        return totalSize < 0 ? size() : totalSize;
    }
}
