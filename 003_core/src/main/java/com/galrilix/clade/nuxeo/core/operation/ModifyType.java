/*
 * Updates the type name and/or metadata mapping of a ConfigType document and returns a JSON
 * message. checkInputData first rejects other document types and calls that give neither a type
 * nor a mapping. updateType then renames the type and title, and each mapping entry is validated.
 * The document is saved only when every entry passes, and errors are returned as 500 JSON rather
 * than thrown.
 */
package com.galrilix.clade.nuxeo.core.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.google.common.base.Strings;

import javax.ws.rs.core.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.StringList;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

@Operation(id = ModifyType.ID, category = "DGA_CLADE", label="modify a generic type", description="modify a generic type")

public class ModifyType {

    public static final String ID = "DGA_CLADE.ModifyType";

    private static final Log log = LogFactory.getLog(ModifyType.class);

    @Context
    protected CoreSession session;

    @Param(name="value")
    protected DocumentModel doc;

    @Param(name = "type", required = false)
    protected String type;

    @Param(name = "mapping", required = false)
    protected StringList mapping;

    @Param(name = "repo", required = false)
    protected String repository = "default";

    @OperationMethod
    public Blob run() {
        // Falls back to the document's own session, so that saveDocument works when none is
        // injected.
        if (session == null) {
            session = doc.getCoreSession();
        }

        Blob exceptionBlob = checkInputData();
        if (exceptionBlob != null) {
            return exceptionBlob;
        }
        // Read before updateType, so the success and error messages name the type as it was before
        // the change.
        String initType =  (String) doc.getPropertyValue("cft:type");
        String msg;

        try{

            // Example: cft:portal 'P1' and type 'Invoice' set dc:title to 'P1-Invoice' and
            // cft:type to 'Invoice'.
            if (!Strings.isNullOrEmpty(type)) updateType(type);

            if (mapping != null) {
                for (String typemapping:mapping) {
                    // Each entry has the form name|kind, e.g. 'clg:metagen3|Date'; the pipe is
                    // escaped because split takes a regular expression.
                    String[] split = typemapping.split("\\|");
                    if (! split[0].contains("clg:metagen")) {
                        msg = "Impossible d'ajouter ce type, le mapping contient des noms des métadonnées non valides";
                        log.error(msg);
                        // Returning here skips saveDocument, so a type change already made by
                        // updateType is not saved.
                        return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
                    }
                    else if (!(split[1].equals("Date") || split[1].equals("Numeric") || split[1].equals("String"))) {
                        msg = "Impossible d'ajouter ce type, le mapping contient des types de données non valides";
                        log.error(msg);
                        return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
                    }
                }
                // The whole list replaces cft:mapping; entries are not merged with the previous
                // value.
                doc.setPropertyValue("cft:mapping", mapping);
            }

            // saveDocument writes the changes and session.save persists them before the success
            // message is built.
            session.saveDocument(doc);
            session.save();

            msg = "le type : " + initType + " a été modifié avec succes";
            log.info(msg);
            return Blobs.createBlob(DocUtils.getResponseForGenericType(msg), "application/json");
        } catch (Exception e){
            msg = "Impossible de modifier le type "+initType+" : "+e.getMessage();
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        }
    }

    private void updateType(String newType) {
        String portal = (String) doc.getPropertyValue("cft:portal");
        doc.setPropertyValue("dc:title", portal + "-" + newType);
        doc.setPropertyValue("cft:type", newType);
    }

    /**
     * Returns an error blob for the first failed check, or null when the input can proceed. The
     * type check runs first, so a non-ConfigType document is reported even when both parameters
     * are missing.
     */
    private Blob checkInputData() {
        if (!"ConfigType".equals(doc.getType())) {
            String msg = "Le document n'est pas de type ConfigType ["+doc.getType()+"]";
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        } else if (mapping == null && Strings.isNullOrEmpty(type)) {
            String msg = "Le type et le mapping sont nuls, aucune action possible sur le document " + doc.getTitle();
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        }
        return null;
    }
}
