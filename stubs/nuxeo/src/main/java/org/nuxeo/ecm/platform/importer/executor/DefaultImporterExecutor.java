/*
 * Stand-in for the Nuxeo host: imports a source tree under a repository path through a factory.
 * The walk is synchronous, so the import is over when run returns; batch and thread counts are
 * not used.
 */
package org.nuxeo.ecm.platform.importer.executor;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.platform.importer.factories.AbstractDocumentModelFactory;
import org.nuxeo.ecm.platform.importer.source.SourceNode;

public class DefaultImporterExecutor {

    private AbstractDocumentModelFactory factory;

    private boolean running;

    public void setFactory(AbstractDocumentModelFactory factory) {
        this.factory = factory;
    }

    public void setTransactionTimeout(int seconds) {
        // no transaction to time out
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The interactive flag is ignored as well; in the real executor, false runs the import on a
     * background thread, so run returns before the import ends.
     */
    public String run(SourceNode source, String targetPath, boolean skipRootContainerCreation, int batchSize,
            int nbThreads, boolean interactive) {
        running = true;
        CoreSession session = CoreInstance.openCoreSession(null);
        try {
            DocumentModel root = session.getDocument(new PathRef(targetPath));
            if (skipRootContainerCreation) {
                for (SourceNode child : source.getChildren()) {
                    importNode(session, root, child);
                }
            } else {
                importNode(session, root, source);
            }
            session.save();
            return "done";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            running = false;
            session.close();
        }
    }

    private void importNode(CoreSession session, DocumentModel parent, SourceNode node) throws IOException {
        if (node.isFolderish()) {
            DocumentModel folder = factory.createFolderishNode(session, parent, node);
            for (SourceNode child : node.getChildren()) {
                importNode(session, folder, child);
            }
        } else {
            factory.createLeafNode(session, parent, node);
        }
    }
}
