/*
 * Stand-in for the Nuxeo host: a blob with the properties that come with it.
 */
package org.nuxeo.ecm.core.api.blobholder;

import java.io.Serializable;
import java.util.Map;

import org.nuxeo.ecm.core.api.Blob;

public interface BlobHolder {

    Blob getBlob();

    Map<String, Serializable> getProperties();
}
