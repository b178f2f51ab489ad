/*
 * Stand-in for the Nuxeo host: one bucket of an aggregate, a key and its document count.
 */
package org.nuxeo.ecm.platform.query.api;

public interface Bucket {

    String getKey();

    long getDocCount();
}
