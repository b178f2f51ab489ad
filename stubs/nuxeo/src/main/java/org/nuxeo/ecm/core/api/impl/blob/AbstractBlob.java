/*
 * Stand-in for the Nuxeo host: what every blob kind shares.
 */
package org.nuxeo.ecm.core.api.impl.blob;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.nuxeo.ecm.core.api.Blob;

public abstract class AbstractBlob implements Blob, Serializable {

    private static final long serialVersionUID = 1L;

    protected String filename;

    protected String mimeType;

    protected String digest;

    @Override
    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public String getDigest() {
        return digest;
    }

    @Override
    public void setDigest(String digest) {
        this.digest = digest;
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public byte[] getByteArray() throws IOException {
        try (InputStream in = getStream()) {
            return IOUtils.toByteArray(in);
        }
    }

    @Override
    public String getString() throws IOException {
        // This stub always decodes as UTF-8, while Nuxeo blobs use their own encoding when one is
        // set.
        return new String(getByteArray(), StandardCharsets.UTF_8);
    }
}
