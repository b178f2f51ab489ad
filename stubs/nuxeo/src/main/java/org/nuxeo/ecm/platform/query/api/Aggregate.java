/*
 * Stand-in for the Nuxeo host: the buckets an aggregate computed.
 */
package org.nuxeo.ecm.platform.query.api;

import java.util.List;

public interface Aggregate<B extends Bucket> {

    List<B> getBuckets();
}
