/*
 * Stand-in for the Nuxeo host: writes the JSON that a document is indexed with, its system fields
 * then the properties of its schemas. Bundles may contribute a subclass in its place.
 */
package org.nuxeo.ecm.automation.jaxrs.io.documents;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.JsonGenerator;
import org.nuxeo.ecm.automation.core.util.JSONPropertyWriter;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.model.Property;
import org.nuxeo.ecm.core.schema.SchemaManager;
import org.nuxeo.runtime.api.Framework;

public class JsonESDocumentWriter {

    public void writeESDocument(JsonGenerator jg, DocumentModel doc, String[] schemas, Map<String, String> contextParameters)
            throws IOException {
        // Only these system fields are written here; Nuxeo's writer also emits others, such as
        // ecm:acl, ecm:isVersion and ecm:isCheckedIn.
        jg.writeStartObject();
        jg.writeStringField("ecm:repository", doc.getCoreSession().getRepositoryName());
        jg.writeStringField("ecm:uuid", doc.getId());
        jg.writeStringField("ecm:name", doc.getName());
        jg.writeStringField("ecm:title", doc.getTitle());
        jg.writeStringField("ecm:path", doc.getPathAsString());
        jg.writeStringField("ecm:primaryType", doc.getType());
        jg.writeStringField("ecm:parentId", doc.getParentRef() == null ? null : doc.getParentRef().toString());
        jg.writeBooleanField("ecm:isProxy", doc.isProxy());
        jg.writeStringField("ecm:currentLifeCycleState", doc.getCurrentLifeCycleState());
        jg.writeArrayFieldStart("ecm:mixinType");
        for (String facet : doc.getFacets()) {
            jg.writeString(facet);
        }
        jg.writeEndArray();
        writeSchemas(jg, doc, schemas);
        jg.writeEndObject();
        jg.flush();
    }

    protected void writeSchemas(JsonGenerator jg, DocumentModel doc, String[] schemas) throws IOException {
        for (String schema : schemas == null ? doc.getSchemas() : schemas) {
            JSONPropertyWriter writer = JSONPropertyWriter.create().writeNull(false).writeEmpty(false)
                    .prefix(Framework.getService(SchemaManager.class).getSchema(schema).getNamespace().prefix);
            for (Property property : doc.getPropertyObjects(schema)) {
                writer.writeProperty(jg, property);
            }
        }
    }
}
