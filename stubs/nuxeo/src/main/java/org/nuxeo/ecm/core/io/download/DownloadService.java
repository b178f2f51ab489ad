/*
 * Stand-in for the Nuxeo host: the download URLs of blobs; the stand-in serves no download.
 */
package org.nuxeo.ecm.core.io.download;

import org.nuxeo.ecm.core.api.DocumentModel;

public interface DownloadService {

    String getDownloadUrl(DocumentModel doc, String xpath, String filename);
}
