/*
 * Stand-in for the Nuxeo host: a labelled date range.
 */
package org.nuxeo.ecm.platform.query.core;

import org.nuxeo.ecm.platform.query.api.AggregateRangeDateDefinition;

public class AggregateRangeDateDescriptor implements AggregateRangeDateDefinition {

    public final String key;

    public final String from;

    public final String to;

    public AggregateRangeDateDescriptor(String key, String from, String to) {
        this.key = key;
        this.from = from;
        this.to = to;
    }
}
