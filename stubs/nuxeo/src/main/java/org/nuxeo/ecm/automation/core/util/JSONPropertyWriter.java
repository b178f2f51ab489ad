/*
 * Stand-in for the Nuxeo host: writes one document property as a JSON field named
 * "prefix:field", skipping null and empty values as configured. Dates are ISO 8601 texts and
 * blobs objects with their name, mime type, length, digest and, given a base URL, a data URL.
 */
package org.nuxeo.ecm.automation.core.util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.model.Property;

public class JSONPropertyWriter {

    private boolean writeNull = true;

    private boolean writeEmpty = true;

    private String prefix;

    private String filesBaseUrl;

    public static JSONPropertyWriter create() {
        return new JSONPropertyWriter();
    }

    public JSONPropertyWriter writeNull(boolean value) {
        writeNull = value;
        return this;
    }

    public JSONPropertyWriter writeEmpty(boolean value) {
        writeEmpty = value;
        return this;
    }

    public JSONPropertyWriter prefix(String value) {
        prefix = value;
        return this;
    }

    public JSONPropertyWriter filesBaseUrl(String value) {
        filesBaseUrl = value;
        return this;
    }

    public void writeProperty(JsonGenerator jg, Property property) throws IOException {
        Object value = property.getValue();
        if (value == null && !writeNull || isEmpty(value) && !writeEmpty) {
            return;
        }
        String name = property.getName();
        jg.writeFieldName(prefix == null || prefix.isEmpty() ? name : prefix + ":" + name.substring(name.indexOf(':') + 1));
        writeValue(jg, value);
    }

    private static boolean isEmpty(Object value) {
        if (value instanceof Object[]) {
            return ((Object[]) value).length == 0;
        } else if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        } else if (value instanceof Map) {
            return ((Map<?, ?>) value).values().stream().allMatch(v -> v == null);
        }
        return "".equals(value);
    }

    private void writeValue(JsonGenerator jg, Object value) throws IOException {
        if (value == null) {
            jg.writeNull();
        } else if (value instanceof Object[]) {
            writeValue(jg, Arrays.asList((Object[]) value));
        } else if (value instanceof Collection) {
            jg.writeStartArray();
            for (Object item : (Collection<?>) value) {
                writeValue(jg, item);
            }
            jg.writeEndArray();
        } else if (value instanceof Map) {
            jg.writeStartObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                jg.writeFieldName(entry.getKey().toString());
                writeValue(jg, entry.getValue());
            }
            jg.writeEndObject();
        } else if (value instanceof Calendar) {
            jg.writeString(((Calendar) value).toInstant().toString());
        } else if (value instanceof Blob) {
            Blob blob = (Blob) value;
            // In this stub the blob object has no encoding field, while Nuxeo also writes the
            // blob's encoding.
            jg.writeStartObject();
            jg.writeStringField("name", blob.getFilename());
            jg.writeStringField("mime-type", blob.getMimeType());
            jg.writeNumberField("length", blob.getLength());
            jg.writeStringField("digest", blob.getDigest());
            if (filesBaseUrl != null) {
                jg.writeStringField("data", filesBaseUrl + blob.getFilename());
            }
            jg.writeEndObject();
        } else if (value instanceof Number || value instanceof Boolean) {
            jg.writeObject(value);
        } else {
            jg.writeString(value.toString());
        }
    }
}
