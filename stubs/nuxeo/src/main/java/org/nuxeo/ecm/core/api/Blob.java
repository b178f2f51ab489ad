/*
 * Stand-in for the Nuxeo host: binary content with its file name, mime type and digest.
 */
package org.nuxeo.ecm.core.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface Blob {

    String getFilename();

    String getMimeType();

    String getDigest();

    void setDigest(String digest);

    InputStream getStream() throws IOException;

    /** The file holding the content, or null when it lives in memory. */
    File getFile();

    long getLength();

    byte[] getByteArray() throws IOException;

    String getString() throws IOException;
}
