package com.galrilix.clade.nuxeo.core.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;

import java.util.regex.Pattern;

import javax.ws.rs.core.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModelList;

/**
 * Opération d'Autocompletion d'un champs.
 *
 */
@Operation(id = AutocompleteMetadata.ID, category = "DGA_CLADE", label = "Autocomlpletion of métadata", description = "Autocompletion of medatada")
public class AutocompleteMetadata {

    /**
     * ID de l'operation
     */
    public static final String ID = "DGA_CLADE.AutocompleteMetadata";

    /**
     * Le logger.
     */
    private static final Log log = LogFactory.getLog(AutocompleteMetadata.class);

    /**
     * Syntaxe d'un nom de propriété NXQL (préfixe de schéma, chemins de propriétés complexes et de listes).
     */
    private static final Pattern PROPERTY_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_:/.*\\-]*");

    /**
     * Session nuxeo utilisée pour la requese
     */
    @Context
    protected CoreSession session;

    /**
     * Paramètre : métadonnées dont on autocomplète la valeur.
     */
    @Param(name = "metaname")
    protected String metaname;

    /**
     * Paramètre : valeur entrée par l'utilisateur à autocompléter.
     */
    @Param(name = "value")
    protected String value;

    /**
     * Paramètre : TYPE
     */
    @Param(name = "type", required = false)
    protected String type;

    /**
     * Paramètre : CASSENSITIVE
     */
    @Param(name = "casesensitive", required = false)
    protected Boolean casesensitive = true;

    /**
     * Paramètre : le nombre maximale de suggéstions.
     */
    @Param(name = "max", required = false)
    protected Integer max;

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
        if (session == null) {
            session = CoreInstance.openCoreSession(repository);
            openedHere = true;
        }

        DocumentModelList docs = null;
        try {
            if (metaname == null || !PROPERTY_NAME.matcher(metaname).matches()) {
                final String msg = "Nom de métadonnée invalide : " + metaname;
                log.error(msg);
                return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
            }
            StringBuilder myrequette = new StringBuilder("SELECT * FROM Document WHERE " + metaname);
            if (type == null) {
                if (casesensitive) {
                    docs = session.query(myrequette.append(" LIKE '%" + escape(value) + "%'").toString());
                } else {
                    docs = session.query(myrequette.append(" ILIKE '%" + escape(value) + "%'").toString());
                }
            } else {
                if (casesensitive) {
                    docs = session.query(myrequette.append(" LIKE '%" + escape(value) + "%' AND ecm:primaryType= '" + escape(type) + "'").toString());
                } else {
                    docs = session.query(myrequette.append(" ILIKE '%" + escape(value) + "%' AND ecm:primaryType= '" + escape(type) + "'").toString());
                }
            }
            return Blobs.createBlob(DocUtils.getAutocompletionMetadataJSON(docs, metaname, max, session), "application/json");
        } catch (Exception e) {
            final String msg = "Erreur inconnue lors de la recherche : " + e.getMessage();
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        } finally {
            if (openedHere) {
                session.close();
            }
        }
    }

    /**
     * Échappe une valeur destinée à une chaîne littérale NXQL.
     *
     * @param str la valeur à échapper (peut être null)
     * @return la valeur échappée
     */
    private static String escape(String str) {
        if (str == null) {
            return null;
        }
        return str.replace("\\", "\\\\").replace("'", "\\'");
    }
}
