/*
 * Stand-in for the Nuxeo host: how an aggregate is computed.
 */
package org.nuxeo.ecm.platform.query.api;

import java.util.List;

import org.nuxeo.ecm.platform.query.core.FieldDescriptor;

public interface AggregateDefinition {

    void setType(String type);

    void setId(String id);

    void setDocumentField(String field);

    void setSearchField(FieldDescriptor field);

    void setProperty(String name, String value);

    void setDateRanges(List<AggregateRangeDateDefinition> ranges);
}
