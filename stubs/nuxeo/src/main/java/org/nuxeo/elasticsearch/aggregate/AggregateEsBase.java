/*
 * Stand-in for the Nuxeo host: a search aggregate, its definition and the buckets it got.
 */
package org.nuxeo.elasticsearch.aggregate;

import java.util.ArrayList;
import java.util.List;

import org.nuxeo.ecm.platform.query.api.Aggregate;
import org.nuxeo.ecm.platform.query.api.AggregateDefinition;
import org.nuxeo.ecm.platform.query.api.Bucket;

public class AggregateEsBase<B extends Bucket> implements Aggregate<B> {

    protected final AggregateDefinition definition;

    protected final List<B> buckets = new ArrayList<>();

    public AggregateEsBase(AggregateDefinition definition) {
        this.definition = definition;
    }

    @Override
    public List<B> getBuckets() {
        return buckets;
    }
}
