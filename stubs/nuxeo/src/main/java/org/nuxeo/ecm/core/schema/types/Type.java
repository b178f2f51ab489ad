/*
 * Stand-in for the Nuxeo host: the kind of a field, and how values of that kind are stored and
 * read back (a simple list reads back as a typed array, a complex value as a map holding all its
 * fields, a complex list as a list of such maps, a date as a GregorianCalendar).
 */
package org.nuxeo.ecm.core.schema.types;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.PropertyException;

/**
 * Unlike the real Type, which is an interface with an implementation for each kind of type, this
 * stub is one class whose kind field picks the behaviour.
 */
public class Type {

    public enum Kind {
        STRING(String.class), LONG(Long.class), DOUBLE(Double.class), BOOLEAN(Boolean.class), DATE(
                GregorianCalendar.class), BLOB(Blob.class), ANY(Object.class), LIST(Object.class), COMPLEX(
                        HashMap.class);

        final Class<?> javaClass;

        Kind(Class<?> javaClass) {
            this.javaClass = javaClass;
        }
    }

    public final Kind kind;

    /** The item type of a list. */
    public final Type item;

    /** The fields of a complex type. */
    public final Map<String, Type> fields;

    public Type(Kind kind, Type item, Map<String, Type> fields) {
        this.kind = kind;
        this.item = item;
        this.fields = fields;
    }

    public static Type scalar(Kind kind) {
        return new Type(kind, null, null);
    }

    public boolean isList() {
        return kind == Kind.LIST;
    }

    public boolean isComplex() {
        return kind == Kind.COMPLEX;
    }

    /** Turns a value given by a caller into the stored form of this type. */
    public Serializable normalize(Object value) {
        if (value == null) {
            return null;
        }
        switch (kind) {
        case STRING:
            return value.toString();
        case LONG:
            return value instanceof Number ? ((Number) value).longValue() : blankOr(value, Long::valueOf);
        case DOUBLE:
            return value instanceof Number ? ((Number) value).doubleValue() : blankOr(value, Double::valueOf);
        case BOOLEAN:
            return value instanceof Boolean ? (Boolean) value : blankOr(value, Boolean::valueOf);
        case DATE:
            return toCalendar(value);
        case BLOB:
            if (!(value instanceof Blob)) {
                throw new PropertyException("Not a blob: " + value);
            }
            return (Serializable) value;
        case LIST:
            return normalizeList(value);
        case COMPLEX:
            if (!(value instanceof Map)) {
                throw new PropertyException("Not a complex value: " + value);
            }
            HashMap<String, Serializable> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Type field = fields.get(String.valueOf(entry.getKey()));
                if (field != null) {
                    map.put(String.valueOf(entry.getKey()), field.normalize(entry.getValue()));
                }
            }
            return map;
        default:
            return (Serializable) value;
        }
    }

    private Serializable normalizeList(Object value) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value.getClass().isArray()) {
            values = Arrays.asList((Object[]) value);
        } else {
            values = Collections.singletonList(value);
        }
        if (item.isComplex()) {
            ArrayList<Serializable> list = new ArrayList<>();
            for (Object element : values) {
                list.add(item.normalize(element));
            }
            return list;
        }
        Object array = Array.newInstance(item.kind.javaClass, values.size());
        int i = 0;
        for (Object element : values) {
            Array.set(array, i++, item.normalize(element));
        }
        return (Serializable) array;
    }

    /** Returns a copy of a stored value, as callers read it. */
    public Serializable read(Serializable stored) {
        switch (kind) {
        case DATE:
            return stored == null ? null : (Serializable) ((GregorianCalendar) stored).clone();
        case LIST:
            if (item.isComplex()) {
                ArrayList<Serializable> list = new ArrayList<>();
                if (stored != null) {
                    for (Serializable element : (List<Serializable>) stored) {
                        list.add(item.read(element));
                    }
                }
                return list;
            }
            return stored == null ? null : (Serializable) cloneArray(stored);
        case COMPLEX:
            HashMap<String, Serializable> map = new HashMap<>();
            Map<String, Serializable> values = stored == null ? Collections.emptyMap() : (Map<String, Serializable>) stored;
            for (Map.Entry<String, Type> field : fields.entrySet()) {
                map.put(field.getKey(), field.getValue().read(values.get(field.getKey())));
            }
            return map;
        default:
            return stored;
        }
    }

    private static Object cloneArray(Object array) {
        int length = Array.getLength(array);
        Object copy = Array.newInstance(array.getClass().getComponentType(), length);
        System.arraycopy(array, 0, copy, 0, length);
        return copy;
    }

    private static Serializable blankOr(Object value, java.util.function.Function<String, Serializable> parse) {
        String text = value.toString().trim();
        return text.isEmpty() ? null : parse.apply(text);
    }

    /** Reads a date from a Calendar, a Date, epoch milliseconds or an ISO 8601 text. */
    public static GregorianCalendar toCalendar(Object value) {
        GregorianCalendar calendar = new GregorianCalendar();
        if (value instanceof Calendar) {
            calendar.setTimeInMillis(((Calendar) value).getTimeInMillis());
        } else if (value instanceof Date) {
            calendar.setTime((Date) value);
        } else if (value instanceof Number) {
            calendar.setTimeInMillis(((Number) value).longValue());
        } else {
            String text = value.toString().trim();
            if (text.isEmpty()) {
                return null;
            }
            calendar.setTimeInMillis(parseDate(text));
        }
        return calendar;
    }

    private static long parseDate(String text) {
        if (text.matches("-?\\d{9,}")) {
            return Long.parseLong(text);
        }
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            // not a date-time with an offset
        }
        try {
            return LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            // not a local date-time
        }
        try {
            return LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new PropertyException("Not a date: " + text);
        }
    }

    /** A complex type with the given fields, in order. */
    public static Type complex(LinkedHashMap<String, Type> fields) {
        return new Type(Kind.COMPLEX, null, fields);
    }

    public static Type list(Type item) {
        return new Type(Kind.LIST, item, null);
    }
}
