/*
 * Stand-in for the Nuxeo host: a detached copy of a document, read from or to be written to a
 * session. Properties are schema-aware: "prefix:field" names (or "schema:field", or the bare field
 * name), an unknown name throws PropertyNotFoundException, and values keep the kinds that Type
 * gives them. A proxy reads and writes its target's data.
 */
package org.nuxeo.ecm.core.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.nuxeo.common.utils.Path;
import org.nuxeo.ecm.core.api.model.Property;
import org.nuxeo.ecm.core.api.model.PropertyNotFoundException;
import org.nuxeo.ecm.core.api.security.ACP;
import org.nuxeo.ecm.core.schema.FacetNames;
import org.nuxeo.ecm.core.schema.SchemaManager;
import org.nuxeo.ecm.core.schema.types.Schema;
import org.nuxeo.ecm.core.schema.types.Type;
import org.nuxeo.runtime.api.Framework;

/**
 * Nuxeo declares DocumentModel as an interface implemented by classes such as DocumentModelImpl;
 * this stub is a concrete class built straight from a type name.
 */
public class DocumentModel implements Serializable {

    private static final long serialVersionUID = 1L;

    transient CoreSession session;

    String id;

    String name;

    final String type;

    String path;

    String parentId;

    boolean created;

    boolean proxy;

    String sourceId;

    boolean dirty;

    String lifeCycleState = "project";

    Set<String> facets = new LinkedHashSet<>();

    /** Stored values by schema name, then by field name. */
    Map<String, Map<String, Serializable>> data = new LinkedHashMap<>();

    final Map<String, Serializable> contextData = new HashMap<>();

    /** A new document model of the given type, holding no value yet. */
    public DocumentModel(String type, String name) {
        SchemaManager.DocumentType docType = schemaManager().getDocumentType(type);
        if (docType == null) {
            throw new IllegalArgumentException("Unknown document type " + type);
        }
        this.type = type;
        this.name = name;
        this.id = UUID.randomUUID().toString();
        for (String schema : docType.schemas) {
            data.put(schema, new HashMap<>());
        }
        for (String facet : docType.facets) {
            addFacet(facet);
        }
        dirty = false;
    }

    static SchemaManager schemaManager() {
        return Framework.getService(SchemaManager.class);
    }

    public CoreSession getCoreSession() {
        return session;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        Serializable title = hasSchema("dublincore") ? getPropertyValue("dc:title") : null;
        return title == null ? name : title.toString();
    }

    public String getPathAsString() {
        return path;
    }

    public Path getPath() {
        return new Path(path);
    }

    public DocumentRef getRef() {
        return created ? new IdRef(id) : new PathRef(path);
    }

    public DocumentRef getParentRef() {
        return parentId == null ? null : new IdRef(parentId);
    }

    public boolean isFolder() {
        return hasFacet(FacetNames.FOLDERISH);
    }

    public boolean isProxy() {
        return proxy;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getCurrentLifeCycleState() {
        return lifeCycleState;
    }

    public Set<String> getFacets() {
        return facets;
    }

    public boolean hasFacet(String facet) {
        return facets.contains(facet);
    }

    /** Adds the facet and its schemas; returns false when the document already had it. */
    public boolean addFacet(String facet) {
        if (!facets.add(facet)) {
            return false;
        }
        for (String schema : schemaManager().getFacetSchemas(facet)) {
            data.putIfAbsent(schema, new HashMap<>());
        }
        dirty = true;
        return true;
    }

    public String[] getSchemas() {
        return data.keySet().toArray(new String[0]);
    }

    public boolean hasSchema(String schema) {
        return data.containsKey(schema);
    }

    /** Finds the schema and field behind a property name, or throws PropertyNotFoundException. */
    private String[] resolve(String xpath) {
        int colon = xpath.indexOf(':');
        String local = colon < 0 ? xpath : xpath.substring(colon + 1);
        for (String schemaName : data.keySet()) {
            Schema schema = schemaManager().getSchema(schemaName);
            String prefix = xpath.substring(0, Math.max(colon, 0));
            if ((colon < 0 || prefix.equals(schema.getNamespace().prefix) || prefix.equals(schemaName))
                    && schema.getFields().containsKey(local)) {
                return new String[] { schemaName, local };
            }
        }
        throw new PropertyNotFoundException(xpath);
    }

    private static Type typeOf(String[] field) {
        return schemaManager().getSchema(field[0]).getFields().get(field[1]);
    }

    public Serializable getPropertyValue(String xpath) {
        String[] field = resolve(xpath);
        return typeOf(field).read(data.get(field[0]).get(field[1]));
    }

    public void setPropertyValue(String xpath, Serializable value) {
        String[] field = resolve(xpath);
        data.get(field[0]).put(field[1], typeOf(field).normalize(value));
        dirty = true;
    }

    public Property getProperty(String xpath) {
        String[] field = resolve(xpath);
        return new Property(this, schemaManager().getSchema(field[0]).qualify(field[1]));
    }

    /** Sets a field of the given schema; the name may carry the schema's prefix or not. */
    public void setProperty(String schemaName, String name, Object value) {
        String local = name.substring(name.indexOf(':') + 1);
        if (!hasSchema(schemaName) || !schemaManager().getSchema(schemaName).getFields().containsKey(local)) {
            throw new PropertyNotFoundException(schemaName + ":" + name);
        }
        data.get(schemaName).put(local, schemaManager().getSchema(schemaName).getFields().get(local).normalize(value));
        dirty = true;
    }

    /** The values of a schema, keyed by prefixed names. */
    public Map<String, Object> getProperties(String schemaName) {
        Map<String, Object> values = new HashMap<>();
        Schema schema = schemaManager().getSchema(schemaName);
        if (hasSchema(schemaName)) {
            for (Map.Entry<String, Type> field : schema.getFields().entrySet()) {
                values.put(schema.qualify(field.getKey()), field.getValue().read(data.get(schemaName).get(field.getKey())));
            }
        }
        return values;
    }

    public void setProperties(String schemaName, Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            setProperty(schemaName, entry.getKey(), entry.getValue());
        }
    }

    public Collection<Property> getPropertyObjects(String schemaName) {
        List<Property> properties = new ArrayList<>();
        Schema schema = schemaManager().getSchema(schemaName);
        if (hasSchema(schemaName)) {
            for (String field : schema.getFields().keySet()) {
                properties.add(new Property(this, schema.qualify(field)));
            }
        }
        return properties;
    }

    public ACP getACP() {
        return session.getACP(this);
    }

    /**
     * The overwrite flag is ignored here and the ACP reaches the session without it, whereas in
     * Nuxeo false merges the given ACP into the existing one instead of replacing it.
     */
    public void setACP(ACP acp, boolean overwrite) {
        session.setACP(this, acp);
    }

    public void putContextData(String key, Serializable value) {
        contextData.put(key, value);
    }

    /** A deep copy of stored values, so that copies never share mutable state. */
    static Map<String, Map<String, Serializable>> copyData(Map<String, Map<String, Serializable>> source) {
        Map<String, Map<String, Serializable>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Serializable>> schema : source.entrySet()) {
            copy.put(schema.getKey(), (Map<String, Serializable>) copyValue((Serializable) schema.getValue()));
        }
        return copy;
    }

    private static Serializable copyValue(Serializable value) {
        if (value instanceof Map) {
            HashMap<String, Serializable> map = new HashMap<>();
            ((Map<String, Serializable>) value).forEach((k, v) -> map.put(k, copyValue(v)));
            return map;
        } else if (value instanceof List) {
            ArrayList<Serializable> list = new ArrayList<>();
            ((List<Serializable>) value).forEach(v -> list.add(copyValue(v)));
            return list;
        } else if (value instanceof Object[]) {
            return ((Object[]) value).clone();
        } else if (value instanceof Calendar) {
            return (Serializable) ((Calendar) value).clone();
        }
        return value;
    }

    @Override
    public String toString() {
        return type + " " + path + " (" + id + ")";
    }
}
