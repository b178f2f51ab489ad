/*
 * Stand-in for the Nuxeo host: loads the bundles. Every META-INF/MANIFEST.MF on the class path with
 * a Nuxeo-Component header names component XML files; their extensions to the points schema,
 * doctype, operations, listener and elasticSearchDocWriter are applied, the others ignored.
 */
package org.nuxeo.runtime.api;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.jaxrs.io.documents.JsonESDocumentWriter;
import org.nuxeo.ecm.core.event.EventListener;
import org.nuxeo.ecm.core.event.EventService;
import org.nuxeo.ecm.core.schema.Namespace;
import org.nuxeo.ecm.core.schema.SchemaManager;
import org.nuxeo.ecm.core.schema.types.Schema;
import org.nuxeo.ecm.core.schema.types.Type;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class BundleLoader {

    private BundleLoader() {
    }

    static void load(Map<Class<?>, Object> services) {
        SchemaManager schemas = (SchemaManager) services.get(SchemaManager.class);
        Schema user = new Schema("user", new Namespace("", ""));
        user.getFields().put("username", Type.scalar(Type.Kind.STRING));
        user.getFields().put("groups", Type.scalar(Type.Kind.ANY));
        user.getFields().put("mentions", Type.scalar(Type.Kind.STRING));
        schemas.registerSchema(user);
        schemas.registerDocumentType("user", Collections.singletonList("user"), Collections.<String> emptySet());
        try {
            Enumeration<URL> manifests = Thread.currentThread().getContextClassLoader().getResources("META-INF/MANIFEST.MF");
            List<Element> extensions = new ArrayList<>();
            Map<Element, URL> bases = new LinkedHashMap<>();
            while (manifests.hasMoreElements()) {
                URL manifestUrl = manifests.nextElement();
                Manifest manifest;
                try (InputStream in = manifestUrl.openStream()) {
                    manifest = new Manifest(in);
                }
                String components = manifest.getMainAttributes().getValue("Nuxeo-Component");
                if (components == null) {
                    continue;
                }
                URL base = new URL(manifestUrl, "../");
                for (String component : components.split(",")) {
                    try (InputStream in = new URL(base, component.trim()).openStream()) {
                        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                                .getElementsByTagName("extension");
                        for (int i = 0; i < nodes.getLength(); i++) {
                            extensions.add((Element) nodes.item(i));
                            bases.put((Element) nodes.item(i), base);
                        }
                    }
                }
            }
            // schemas first, so that types and facets of any bundle can use them
            for (Element extension : extensions) {
                if ("schema".equals(extension.getAttribute("point"))) {
                    for (Element schema : elements(extension, "schema")) {
                        schemas.registerSchema(schema.getAttribute("name"), schema.getAttribute("prefix"),
                                new URL(bases.get(extension), schema.getAttribute("src")));
                    }
                }
            }
            // Apart from schemas going first, extensions are applied in class-path and document
            // order; the require elements by which the Nuxeo runtime orders components are never
            // read here.
            for (Element extension : extensions) {
                apply(extension, services);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the bundles", e);
        }
    }

    private static void apply(Element extension, Map<Class<?>, Object> services) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        switch (extension.getAttribute("point")) {
        case "doctype":
            SchemaManager schemas = (SchemaManager) services.get(SchemaManager.class);
            for (Element facet : elements(extension, "facet")) {
                if (facet.getParentNode() == extension) {
                    schemas.registerFacet(facet.getAttribute("name"), names(facet, "schema"));
                }
            }
            for (Element type : elements(extension, "doctype")) {
                schemas.registerDocumentType(type.getAttribute("name"), names(type, "schema"),
                        new LinkedHashSet<>(names(type, "facet")));
            }
            break;
        case "operations":
            for (Element operation : elements(extension, "operation")) {
                ((AutomationService) services.get(AutomationService.class)).putOperation(
                        loader.loadClass(operation.getAttribute("class")));
            }
            break;
        case "listener":
            for (Element listener : elements(extension, "listener")) {
                EventListener instance = (EventListener) loader.loadClass(listener.getAttribute("class")).newInstance();
                for (String event : texts(listener, "event")) {
                    ((EventService) services.get(EventService.class)).addListener(event, instance);
                }
            }
            break;
        case "elasticSearchDocWriter":
            for (Element writer : elements(extension, "writer")) {
                services.put(JsonESDocumentWriter.class, loader.loadClass(writer.getAttribute("class")).newInstance());
            }
            break;
        // Contributions to any other point are dropped silently, unlike the Nuxeo runtime, which
        // hands each one to the component that declares that extension point.
        default:
            break;
        }
    }

    private static List<Element> elements(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        NodeList nodes = parent.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            found.add((Element) nodes.item(i));
        }
        return found;
    }

    private static List<String> names(Element parent, String tag) {
        List<String> names = new ArrayList<>();
        for (Element element : elements(parent, tag)) {
            names.add(element.getAttribute("name"));
        }
        return names;
    }

    private static Set<String> texts(Element parent, String tag) {
        Set<String> texts = new LinkedHashSet<>();
        for (Element element : elements(parent, tag)) {
            texts.add(element.getTextContent().trim());
        }
        return texts;
    }
}
