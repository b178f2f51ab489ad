/*
 * Stand-in for the Nuxeo host: the binary store. A blob is kept on disk under its MD5 hex digest,
 * as <store>/<digest>/<file name>, the store being the runtime property nuxeo.binaries.dir (by
 * default a folder of the temporary directory).
 */
package org.nuxeo.ecm.core.blob.binary;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.impl.blob.FileBlob;
import org.nuxeo.runtime.api.Framework;

public abstract class AbstractBinaryManager {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static String toHexString(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            text.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return text.toString();
    }

    private static File storeDir() {
        return new File(Framework.getProperty("nuxeo.binaries.dir",
                new File(System.getProperty("java.io.tmpdir"), "nuxeo-binaries").getPath()));
    }

    /** Returns the stored copy of the blob, with its file name, mime type and digest. */
    public static Blob store(Blob blob) {
        File dir = storeDir();
        if (blob.getDigest() != null && blob.getFile() != null
                && blob.getFile().getAbsoluteFile().toPath().startsWith(dir.getAbsoluteFile().toPath())) {
            return blob;
        }
        try {
            byte[] content = blob.getByteArray();
            String digest = toHexString(MessageDigest.getInstance("MD5").digest(content));
            String filename = blob.getFilename() == null ? digest : new File(blob.getFilename()).getName();
            File file = new File(new File(dir, digest), filename);
            if (!file.exists()) {
                Files.createDirectories(file.getParentFile().toPath());
                Files.write(file.toPath(), content);
            }
            FileBlob stored = new FileBlob(file);
            stored.setMimeType(blob.getMimeType());
            stored.setDigest(digest);
            return stored;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
