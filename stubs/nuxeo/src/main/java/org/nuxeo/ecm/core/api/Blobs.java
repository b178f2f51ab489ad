/*
 * Stand-in for the Nuxeo host: blob factories.
 */
package org.nuxeo.ecm.core.api;

import java.io.File;
import java.io.IOException;

import org.nuxeo.ecm.core.api.impl.blob.FileBlob;
import org.nuxeo.ecm.core.api.impl.blob.StringBlob;

public final class Blobs {

    private Blobs() {
    }

    public static Blob createBlob(String content, String mimeType) {
        return new StringBlob(content, mimeType);
    }

    public static Blob createBlob(File file) throws IOException {
        return new FileBlob(file);
    }
}
