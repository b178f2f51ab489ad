/*
 * Stand-in for the Nuxeo host: one node of a tree to import.
 */
package org.nuxeo.ecm.platform.importer.source;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.nuxeo.ecm.core.api.blobholder.BlobHolder;

public interface SourceNode {

    boolean isFolderish();

    BlobHolder getBlobHolder() throws IOException;

    List<SourceNode> getChildren() throws IOException;

    String getName();

    String getSourcePath();

    Map<String, Serializable> getMetadataForFolderishNode();
}
