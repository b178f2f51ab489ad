/*
 * Stand-in for the Nuxeo host: a blob read from a file, named after it.
 */
package org.nuxeo.ecm.core.api.impl.blob;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class FileBlob extends AbstractBlob {

    private static final long serialVersionUID = 1L;

    private final File file;

    public FileBlob(File file) {
        this.file = file;
        this.filename = file.getName();
        String guessed = URLConnection.guessContentTypeFromName(file.getName());
        this.mimeType = guessed == null ? "application/octet-stream" : guessed;
    }

    @Override
    public InputStream getStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public long getLength() {
        return file.length();
    }
}
