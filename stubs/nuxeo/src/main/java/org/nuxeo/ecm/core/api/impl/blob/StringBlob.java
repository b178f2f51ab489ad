/*
 * Stand-in for the Nuxeo host: a blob holding text in memory.
 */
package org.nuxeo.ecm.core.api.impl.blob;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StringBlob extends AbstractBlob {

    private static final long serialVersionUID = 1L;

    private final String content;

    public StringBlob(String content, String mimeType) {
        this.content = content;
        this.mimeType = mimeType;
    }

    @Override
    public InputStream getStream() {
        return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public long getLength() {
        return content.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public String getString() {
        return content;
    }
}
