/*
 * Stand-in for the Nuxeo host: the base of the factories that turn source nodes into documents.
 */
package org.nuxeo.ecm.platform.importer.factories;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PropertyException;
import org.nuxeo.ecm.platform.importer.source.SourceNode;

public abstract class AbstractDocumentModelFactory {

    public abstract DocumentModel createFolderishNode(CoreSession session, DocumentModel parent, SourceNode node)
            throws IOException;

    public abstract DocumentModel createLeafNode(CoreSession session, DocumentModel parent, SourceNode node)
            throws IOException;

    /** A document name from a file name: path separators and spaces become dashes. */
    protected String getValidNameFromFileName(String fileName) {
        return fileName.trim().replaceAll("[/\\\\\\s]+", "-");
    }

    /** Sets the properties the document's schemas define, skips the others, and saves it. */
    protected DocumentModel setDocumentProperties(CoreSession session, Map<String, Serializable> properties,
            DocumentModel doc) {
        if (properties == null) {
            return doc;
        }
        for (Map.Entry<String, Serializable> entry : properties.entrySet()) {
            try {
                doc.setPropertyValue(entry.getKey(), entry.getValue());
            } catch (PropertyException e) {
                // not a property of this document
            }
        }
        return session.saveDocument(doc);
    }
}
