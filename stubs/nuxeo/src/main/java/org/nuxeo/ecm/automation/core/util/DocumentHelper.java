/*
 * Stand-in for the Nuxeo host: sets document properties from strings, converted by the kind of
 * each property (lists split on commas, dates in ISO 8601, numbers, booleans, complex values as
 * JSON).
 */
package org.nuxeo.ecm.automation.core.util;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PropertyException;
import org.nuxeo.ecm.core.api.model.PropertyNotFoundException;
import org.nuxeo.ecm.core.schema.SchemaManager;
import org.nuxeo.ecm.core.schema.types.Type;
import org.nuxeo.runtime.api.Framework;

public final class DocumentHelper {

    private DocumentHelper() {
    }

    public static void setProperties(CoreSession session, DocumentModel doc, Map<String, String> properties)
            throws IOException {
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            Type type = Framework.getService(SchemaManager.class).findField(entry.getKey());
            if (type == null) {
                throw new PropertyNotFoundException(entry.getKey());
            }
            doc.setPropertyValue(entry.getKey(), convert(type, entry.getValue()));
        }
    }

    private static Serializable convert(Type type, String value) throws IOException {
        if (value == null) {
            return null;
        }
        try {
            if (type.isComplex() || type.isList() && type.item.isComplex()) {
                Class<?> kind = type.isComplex() ? Map.class : List.class;
                return (Serializable) new ObjectMapper().readValue(value, kind);
            }
            if (type.isList()) {
                List<String> items = new ArrayList<>();
                for (String item : value.split(",")) {
                    if (!item.trim().isEmpty()) {
                        items.add(item.trim());
                    }
                }
                return (Serializable) items;
            }
            return type.normalize(value);
        } catch (PropertyException | NumberFormatException e) {
            throw new IOException("Cannot convert '" + value + "': " + e.getMessage(), e);
        }
    }
}
