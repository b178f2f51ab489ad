/*
 * Checks a list of metadata mappings, then records a generic type for a portal as a ConfigType
 * document under the configuration document, and returns a JSON blob. Each mapping entry has the
 * form name|format: the name must contain "clg:metagen" and the format must be Date, Numeric or
 * String. The configuration is searched for the same portal and type pair before anything is
 * created. Bad mappings and an existing pair come back as JSON error blobs with code 500, not as
 * exceptions.
 */
package com.galrilix.clade.nuxeo.core.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.core.operation.helper.TypeUtils;

import javax.ws.rs.core.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.StringList;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;

/**
 * Opération d'ajout d'un nouveau type au portail Nuxeo. Le type est stocké dans le document de configuration
 * ConfigType.
 *
 */
@Operation(id = AddNewType.ID, category = "DGA_CLADE", label = "add a new generic type", description = "add a new generic type")
public class AddNewType {

    /**
     * ID de l'operation
     */
    public static final String ID = "DGA_CLADE.AddNewType";

    /**
     * Le logger.
     */
    private static final Log log = LogFactory.getLog(AddNewType.class);

    /**
     * Session nuxeo utilisée pour la requese
     */
    @Context
    protected CoreSession session;

    /**
     * Paramètre : le type à ajouter.
     */
    @Param(name = "type")
    protected String type;

    /**
     * Paramètre : identifiant du portail.
     */
    @Param(name = "portal")
    protected String portal;

    /**
     * Paramètre : mapping du type à ajouter en métadonnées et leurs formats.
     */
    @Param(name = "mapping")
    protected StringList mapping;

    /**
     * Nom du repo passé en paramètre de l'opération
     */
    @Param(name = "repo", required = false)
    protected String repository = "default";

    /**
     * Operation method.
     *
     * @return la réponse JSON.
     */
    @OperationMethod
    public Blob run() {
        // Only a session opened here is closed here
        boolean openedHere = false;
        // With no injected session, one is opened on the repo parameter ("default" unless given),
        // and the flag lets finally close only that one.
        if (session == null) {
            session = CoreInstance.openCoreSession(repository);
            openedHere = true;
        }
        try {
            // check mapping format
            for (String typemapping : mapping) {
                // The pipe is escaped because in a regex a bare | matches the empty string, which
                // would split between every character. For example, "clg:metagen1|Date" gives
                // ["clg:metagen1", "Date"].
                String[] split = typemapping.split("\\|");
                // This uses contains, not a prefix test, so any name holding "clg:metagen"
                // anywhere passes.
                if (!split[0].contains("clg:metagen")) {
                    String msg = "Impossible d'ajouter ce type, le mapping contient des noms des métadonnées non valides";
                    log.error(msg);
                    return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
                }
                // The length test guards split[1]: an entry with no pipe fails here instead of
                // throwing. The first bad entry ends the run before any document is read or
                // written.
                if (split.length < 2 || !(split[1].equals("Date") || split[1].equals("Numeric") || split[1].equals("String"))) {
                    String msg = "Impossible d'ajouter ce type, le mapping contient des types de données non valides";
                    log.error(msg);
                    return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
                }
            }

            DocumentModel config = TypeUtils.getOrCreateConfiguration(session);
            // A null result means this portal has no type by this name yet.
            DocumentModel configType = TypeUtils.getGenericType(config, type, portal);

            if (configType == null) {
                // create new configtype under config
                configType = session.createDocumentModel(config.getPathAsString(), portal + "-" + type, "ConfigType");
                // The name and title are both built as portal-type. For example, portal "p1" and
                // type "livre" give "p1-livre".
                configType.setPropertyValue("dc:title", portal + "-" + type);
                configType.setPropertyValue("cft:type", type);
                configType.setPropertyValue("cft:portal", portal);
                configType.setPropertyValue("cft:mapping", mapping);

                // Saving right after the creation persists the new ConfigType before the success
                // response is sent.
                session.createDocument(configType);
                session.save();
                final String msg = "le type : " + type + " a été ajouté avec succes";
                log.info(msg);
                return Blobs.createBlob(DocUtils.getResponseForGenericType(msg), "application/json");
            } else {
                // Adding an existing portal and type pair a second time is refused, and nothing is
                // changed.
                String msg = "Impossible d'ajouter ce type, le type " + type + " existe déja dans la configuration du portail " + portal;
                log.error(msg);
                return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
            }
        } finally {
            // An injected session belongs to the caller, so it stays open.
            if (openedHere) {
                session.close();
            }
        }
    }
}
