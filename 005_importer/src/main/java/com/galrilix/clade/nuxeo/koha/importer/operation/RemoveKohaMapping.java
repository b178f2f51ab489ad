/*
 * Removes every entry with a given portail from the list property of the Koha mapping document and
 * returns the updated document as JSON. run checks that portail is set and gets the mapping
 * document through getOrCreateMappingKoha. deleteMapping then edits the list and writes it back,
 * and the session saves only when something was removed. When no entry matches, or when any
 * exception occurs, error JSON with code "500" is returned instead of the document.
 */
package com.galrilix.clade.nuxeo.koha.importer.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.core.operation.helper.TypeUtils;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.elasticsearch.common.Strings;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PathRef;

@Operation(id = RemoveKohaMapping.ID, category = "DGA_CLADE", label = "Remove Koha Mapping", description = "Remove Koha Mapping for import")
public class RemoveKohaMapping {

    private static final Log log = LogFactory.getLog(RemoveKohaMapping.class);

    public static final String ID = "DGA_CLADE.RemoveKohaMapping";

    @Context
    protected CoreSession session;

    @Param(name = "repo", required = false)
    protected String repository = "default";

    @Param(name = "portail")
    protected String portail;

    @OperationMethod
    public Blob run() {

        DocumentModel mappingKoha = null;

        boolean openedHere = false;
        if (session == null) {
            // A repository session is opened only when none was injected. The finally block closes
            // only the session opened here.
            session = CoreInstance.openCoreSession(repository);
            openedHere = true;
        }

        try {
            if (log.isInfoEnabled()) {
                log.info("Suppression du mapping Koha - PORTAIL :  " + portail);
            }

            if (Strings.isNullOrEmpty(portail)) {
                String msg = "Le portail de Mapping Koha à supprimer n'est pas valorisée";
                log.error(msg);
                return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
            } else {
                DocumentModel config = TypeUtils.getOrCreateConfiguration(session);
                // The lookup creates the mapping document when it is missing, even though this
                // operation only removes entries.
                mappingKoha = getOrCreateMappingKoha(session, config);

                @SuppressWarnings("unchecked")
                List<Map<String, Object>> listMappings = (List<Map<String, Object>>) mappingKoha.getPropertyValue("mko:mapping");

                // deleteMapping has already updated both the list and the document's property, so
                // only the save calls below remain.
                if (deleteMapping(listMappings, mappingKoha, portail)) {
                    if (log.isInfoEnabled()) {
                        log.info("Suppression effective du mapping Koha pour le portail " + portail);
                    }

                    session.saveDocument(mappingKoha);
                    session.save();

                    // Retour du document de mapping au complet
                    return Blobs.createBlob(DocUtils.getDocumentJSON(null, mappingKoha, session), "application/json");
                } else {
                    // Nothing is saved in this branch; the message names the portail that had no
                    // entry.
                    String msg = "Impossible de supprimer le mapping du portail : " + portail + " car ce dernier n'existe pas";
                    log.error(msg);
                    return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
                }
            }
        } catch (Exception e) {
            String msg = "Erreur inconnue lors de la suppression de mapping : " + e.getMessage();
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        } finally {
            if (openedHere)
                session.close();
        }
    }

    /**
     * Returns true when at least one entry's "portail" equals the given value. Matches are
     * collected first and removed after the loop, because removing from the list while the
     * for-each loop walks it would break the iteration. For example, entries (a, P), (b, Q) and
     * (c, P) with portail P leave only (b, Q).
     */
    private boolean deleteMapping(List<Map<String, Object>> listMappings, DocumentModel mappingKoha, String portail) {
        boolean deleted = false;
        List<Map<String, Object>> listDeletedMaps = Lists.newArrayList();
        for (Map<String, Object> map : listMappings) {
            if (portail.equals(map.get("portail"))) {
                listDeletedMaps.add(map);

                // The url of each matching entry is read only for the log message.
                String url = map.get("url").toString();
                if (log.isInfoEnabled()) {
                    log.info("Suppression du mapping URL : " + url + " PORTAIL : " + portail);
                }
                deleted = true;
            }
        }

        if (deleted) {
            for (Map<String, Object> map : listDeletedMaps) {
                // remove(Object) drops the first element equal to the map, and each match was
                // collected once, so equal duplicates are all removed.
                listMappings.remove(map);
            }

            // The property is set only when something was removed, so a request with no match
            // leaves the document untouched.
            mappingKoha.setPropertyValue("mko:mapping", (Serializable) listMappings);
        }
        return deleted;
    }

    /**
     * retourne le document de mapping Koha, créé sous la configuration s'il n'existe pas
     */
    public static DocumentModel getOrCreateMappingKoha(CoreSession session, DocumentModel config) {
        DocumentModel mappingKoha;
        try {
            // As in the add operation, any exception from this fixed-path lookup leads to creating
            // the document under the configuration's path.
            mappingKoha = session.getDocument(new PathRef("/Configuration/MappingKoha"));
        } catch (Exception e) {
            mappingKoha = session.createDocumentModel(config.getPathAsString(), "MappingKoha", "MappingKoha");
            mappingKoha.setPropertyValue("dc:title", "MappingKoha");
            mappingKoha = session.createDocument(mappingKoha);
        }

        return mappingKoha;
    }
}
