/*
 * Stand-in for the Nuxeo host: runs the contributed operations. A call instantiates the class,
 * injects the declared parameters (undeclared ones are ignored), converting each value to the
 * field's type, and calls the @OperationMethod that fits the input: none, a Blob or a BlobList.
 * The call runs as its caller: logins made inside end with it.
 */
package org.nuxeo.ecm.automation;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.BlobList;
import org.nuxeo.ecm.automation.core.util.Properties;
import org.nuxeo.ecm.automation.core.util.StringList;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.IdRef;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.api.impl.DocumentModelListImpl;
import org.nuxeo.runtime.api.Framework;

public class AutomationService {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Class<?>> operations = new HashMap<>();

    public void putOperation(Class<?> type) {
        operations.put(type.getAnnotation(Operation.class).id(), type);
    }

    public Object run(OperationContext ctx, String id, Map<String, ?> params) throws Exception {
        Class<?> type = operations.get(id);
        if (type == null) {
            throw new IllegalArgumentException("No operation " + id);
        }
        int logins = Framework.getLoginDepth();
        try {
            Object operation = type.newInstance();
            for (Class<?> c = type; c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Param param = field.getAnnotation(Param.class);
                    if (param != null && params.containsKey(param.name())) {
                        field.setAccessible(true);
                        field.set(operation, convert(params.get(param.name()), field, ctx.getCoreSession()));
                    }
                }
            }
            Object input = ctx.getInput();
            // A method is matched only on the exact input class, and a BlobList is never split so
            // a Blob method can run once per blob, which Nuxeo does.
            Method method = method(type, input == null ? null : input instanceof Blob ? Blob.class : BlobList.class);
            if (method == null && input instanceof Blob) {
                BlobList list = new BlobList();
                list.add((Blob) input);
                input = list;
                method = method(type, BlobList.class);
            }
            if (method == null) {
                method = method(type, null);
            }
            return method.getParameterCount() == 0 ? method.invoke(operation) : method.invoke(operation, input);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            Framework.logoutTo(logins);
        }
    }

    private static Method method(Class<?> type, Class<?> input) {
        for (Method method : type.getMethods()) {
            if (method.isAnnotationPresent(OperationMethod.class)
                    && (input == null ? method.getParameterCount() == 0
                            : method.getParameterCount() == 1 && method.getParameterTypes()[0] == input)) {
                return method;
            }
        }
        return null;
    }

    /** Converts a parameter value (text, number, boolean, list or map) to the field's type. */
    private static Object convert(Object value, Field field, CoreSession session) throws Exception {
        Class<?> type = field.getType();
        if (value == null || type.isInstance(value) && !(value instanceof List && field.getGenericType() instanceof ParameterizedType)) {
            return value;
        }
        if (type == String.class) {
            return value instanceof Map || value instanceof Collection ? MAPPER.writeValueAsString(value) : value.toString();
        } else if (type == int.class || type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        } else if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value.toString().trim());
        } else if (type == DocumentModel.class) {
            return document(value, session);
        } else if (type == DocumentModelList.class) {
            DocumentModelList docs = new DocumentModelListImpl();
            for (Object item : items(value)) {
                docs.add(document(item, session));
            }
            return docs;
        } else if (type == StringList.class) {
            StringList list = new StringList();
            for (Object item : items(value)) {
                list.add(item.toString());
            }
            return list;
        } else if (type == Properties.class) {
            Properties properties = new Properties();
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    Object v = entry.getValue();
                    properties.put(entry.getKey().toString(), v instanceof Collection ? String.join(",", strings((Collection<?>) v))
                            : v instanceof Map ? MAPPER.writeValueAsString(v) : v == null ? null : v.toString());
                }
            } else {
                for (String line : value.toString().split("\n")) {
                    int equals = line.indexOf('=');
                    if (equals > 0) {
                        properties.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                    }
                }
            }
            return properties;
        } else if (type == List.class && ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] == ObjectNode.class) {
            List<ObjectNode> nodes = new java.util.ArrayList<>();
            for (Object item : items(value)) {
                nodes.add((ObjectNode) MAPPER.valueToTree(item));
            }
            return nodes;
        }
        throw new IllegalArgumentException("Cannot convert " + value + " to " + type.getSimpleName());
    }

    private static Collection<?> items(Object value) {
        return value instanceof Collection ? (Collection<?>) value : Arrays.asList(value.toString().split("\\s*,\\s*"));
    }

    private static List<String> strings(Collection<?> values) {
        List<String> texts = new java.util.ArrayList<>();
        values.forEach(v -> texts.add(String.valueOf(v)));
        return texts;
    }

    /** A document given as itself, by path (starting with "/") or by id. */
    private static DocumentModel document(Object value, CoreSession session) {
        if (value instanceof DocumentModel) {
            return (DocumentModel) value;
        }
        String ref = value.toString().trim();
        return session.getDocument(ref.startsWith("/") ? new PathRef(ref) : new IdRef(ref));
    }
}
