/*
 * Stand-in for the Nuxeo host: makes the search aggregate of a definition.
 */
package org.nuxeo.elasticsearch.aggregate;

import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.platform.query.api.AggregateDefinition;
import org.nuxeo.ecm.platform.query.api.Bucket;

public final class AggregateFactory {

    private AggregateFactory() {
    }

    public static AggregateEsBase<? extends Bucket> create(AggregateDefinition definition, DocumentModel searchDocument) {
        return new AggregateEsBase<Bucket>(definition);
    }
}
