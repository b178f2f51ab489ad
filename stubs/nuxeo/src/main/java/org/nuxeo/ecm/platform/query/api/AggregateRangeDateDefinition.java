/*
 * Stand-in for the Nuxeo host: a date range of a date_range aggregate.
 */
package org.nuxeo.ecm.platform.query.api;

public interface AggregateRangeDateDefinition {
}
