/*
 * Stand-in for the Nuxeo host: a blob holder built from a blob and its properties.
 */
package org.nuxeo.ecm.core.api.blobholder;

import java.io.Serializable;
import java.util.Map;

import org.nuxeo.ecm.core.api.Blob;

public class SimpleBlobHolderWithProperties implements BlobHolder {

    private final Blob blob;

    private final Map<String, Serializable> properties;

    public SimpleBlobHolderWithProperties(Blob blob, Map<String, Serializable> properties) {
        this.blob = blob;
        this.properties = properties;
    }

    @Override
    public Blob getBlob() {
        return blob;
    }

    @Override
    public Map<String, Serializable> getProperties() {
        return properties;
    }
}
