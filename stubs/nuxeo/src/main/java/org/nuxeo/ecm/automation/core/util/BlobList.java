/*
 * Stand-in for the Nuxeo host: several blobs as the input of an operation.
 */
package org.nuxeo.ecm.automation.core.util;

import java.util.ArrayList;

import org.nuxeo.ecm.core.api.Blob;

public class BlobList extends ArrayList<Blob> {

    private static final long serialVersionUID = 1L;
}
