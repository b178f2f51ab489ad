/*
 * Stand-in for the Nuxeo host: the schemas, facets and document types that the bundles contribute.
 * Schemas are read from plain XSD files: scalar elements (xs:string, xs:long, xs:double,
 * xs:boolean, xs:date, xs:dateTime, xs:base64Binary for a blob), named xs:list simple types, named
 * complex types (a sequence of elements; a single element with maxOccurs="unbounded" makes a list).
 */
package org.nuxeo.ecm.core.schema;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.nuxeo.ecm.core.schema.types.Schema;
import org.nuxeo.ecm.core.schema.types.Type;
import org.nuxeo.ecm.core.schema.types.Type.Kind;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SchemaManager {

    /** A document type: its schemas and facets. */
    public static class DocumentType {

        public final String name;

        public final List<String> schemas;

        public final Set<String> facets;

        public DocumentType(String name, List<String> schemas, Set<String> facets) {
            this.name = name;
            this.schemas = schemas;
            this.facets = facets;
        }
    }

    private final Map<String, Schema> schemas = new LinkedHashMap<>();

    private final Map<String, List<String>> facetSchemas = new HashMap<>();

    private final Map<String, DocumentType> types = new HashMap<>();

    public Schema getSchema(String name) {
        return schemas.get(name);
    }

    public DocumentType getDocumentType(String name) {
        return types.get(name);
    }

    public List<String> getFacetSchemas(String facet) {
        return facetSchemas.getOrDefault(facet, new ArrayList<>());
    }

    public void registerFacet(String name, List<String> schemaNames) {
        facetSchemas.put(name, schemaNames);
    }

    /**
     * Types are registered flat, with no supertype, so they inherit no schemas or facets; in Nuxeo
     * a document type also takes those of its parent type.
     */
    public void registerDocumentType(String name, List<String> schemaNames, Set<String> facets) {
        types.put(name, new DocumentType(name, schemaNames, new LinkedHashSet<>(facets)));
    }

    public void registerSchema(Schema schema) {
        schemas.put(schema.getName(), schema);
    }

    /** Reads a schema from a plain XSD file. */
    public void registerSchema(String name, String prefix, URL xsd) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document dom;
        try (InputStream in = xsd.openStream()) {
            dom = factory.newDocumentBuilder().parse(in);
        }
        Element root = dom.getDocumentElement();
        Map<String, Element> named = new HashMap<>();
        for (Element child : children(root, null)) {
            if (child.hasAttribute("name") && child.getLocalName().endsWith("Type")) {
                named.put(child.getAttribute("name"), child);
            }
        }
        Schema schema = new Schema(name, new Namespace(root.getAttribute("targetNamespace"), prefix));
        for (Element element : children(root, "element")) {
            schema.getFields().put(element.getAttribute("name"), typeOf(element.getAttribute("type"), named));
        }
        registerSchema(schema);
    }

    private static Type typeOf(String reference, Map<String, Element> named) {
        String local = reference.substring(reference.indexOf(':') + 1);
        switch (local) {
        case "string":
            return Type.scalar(Kind.STRING);
        case "long":
        case "int":
        case "integer":
            return Type.scalar(Kind.LONG);
        case "double":
        case "decimal":
            return Type.scalar(Kind.DOUBLE);
        case "boolean":
            return Type.scalar(Kind.BOOLEAN);
        case "date":
        case "dateTime":
            return Type.scalar(Kind.DATE);
        // xs:base64Binary is read as a blob here, whereas Nuxeo's schemas declare blobs with its
        // own content type and map xs:base64Binary to plain binary data.
        case "base64Binary":
            return Type.scalar(Kind.BLOB);
        default:
            break;
        }
        // Named types are read only as an xs:list or a sequence of elements; Nuxeo's schema loader
        // also reads restricted simple types, attributes and types from imported XSD files.
        Element definition = named.get(local);
        if (definition == null) {
            throw new IllegalArgumentException("Unknown schema type " + reference);
        }
        List<Element> lists = children(definition, "list");
        if (!lists.isEmpty()) {
            return Type.list(typeOf(lists.get(0).getAttribute("itemType"), named));
        }
        List<Element> elements = children(children(definition, "sequence").get(0), "element");
        if (elements.size() == 1 && "unbounded".equals(elements.get(0).getAttribute("maxOccurs"))) {
            return Type.list(typeOf(elements.get(0).getAttribute("type"), named));
        }
        LinkedHashMap<String, Type> fields = new LinkedHashMap<>();
        for (Element element : elements) {
            fields.put(element.getAttribute("name"), typeOf(element.getAttribute("type"), named));
        }
        return Type.complex(fields);
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * The field type behind a prefixed property name ("clc:titre") or a bare one, whatever the
     * document; null when no schema defines it.
     */
    public Type findField(String name) {
        for (Schema schema : schemas.values()) {
            String prefix = schema.getNamespace().prefix;
            int colon = name.indexOf(':');
            String local = colon < 0 ? name : name.substring(colon + 1);
            if ((colon < 0 || name.substring(0, colon).equals(prefix) || name.substring(0, colon).equals(schema.getName()))
                    && schema.getFields().containsKey(local)) {
                return schema.getFields().get(local);
            }
        }
        return null;
    }
}
