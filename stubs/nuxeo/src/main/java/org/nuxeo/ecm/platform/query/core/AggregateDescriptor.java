/*
 * Stand-in for the Nuxeo host: an aggregate definition as plain data.
 */
package org.nuxeo.ecm.platform.query.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.nuxeo.ecm.platform.query.api.AggregateDefinition;
import org.nuxeo.ecm.platform.query.api.AggregateRangeDateDefinition;

public class AggregateDescriptor implements AggregateDefinition {

    public String type;

    public String id;

    public String documentField;

    public FieldDescriptor searchField;

    public final Map<String, String> properties = new HashMap<>();

    public List<AggregateRangeDateDefinition> dateRanges = new ArrayList<>();

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setDocumentField(String field) {
        this.documentField = field;
    }

    @Override
    public void setSearchField(FieldDescriptor field) {
        this.searchField = field;
    }

    @Override
    public void setProperty(String name, String value) {
        properties.put(name, value);
    }

    @Override
    public void setDateRanges(List<AggregateRangeDateDefinition> ranges) {
        this.dateRanges = ranges;
    }

    @Override
    public String toString() {
        return type + " aggregate " + id + " on " + documentField;
    }
}
