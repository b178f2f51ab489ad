/*
 * Stand-in for the Nuxeo host: a file tree to import, a folder node per directory and a leaf per
 * file.
 */
package org.nuxeo.ecm.platform.importer.source;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.blobholder.BlobHolder;
import org.nuxeo.ecm.core.api.blobholder.SimpleBlobHolderWithProperties;

public class FileSourceNode implements SourceNode {

    protected File file;

    public FileSourceNode(File file) {
        this.file = file;
    }

    public FileSourceNode(String path) {
        this(new File(path));
    }

    @Override
    public boolean isFolderish() {
        return file.isDirectory();
    }

    @Override
    public BlobHolder getBlobHolder() throws IOException {
        return new SimpleBlobHolderWithProperties(Blobs.createBlob(file), null);
    }

    @Override
    public List<SourceNode> getChildren() throws IOException {
        List<SourceNode> children = new ArrayList<>();
        for (File child : file.listFiles()) {
            children.add(new FileSourceNode(child));
        }
        return children;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public String getSourcePath() {
        return file.getAbsolutePath();
    }

    @Override
    public Map<String, Serializable> getMetadataForFolderishNode() {
        return null;
    }
}
