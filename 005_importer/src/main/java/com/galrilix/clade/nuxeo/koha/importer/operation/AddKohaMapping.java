/*
 * Adds one url, bib and portail entry to the list property of the Koha mapping document and
 * returns that document as JSON. run checks url and portail, then gets the mapping document
 * through getOrCreateMappingKoha, which creates it under the configuration when the lookup fails.
 * An entry is appended only when checkMapping finds no entry with the same url and portail. Every
 * outcome, including exceptions, is returned as an application/json blob rather than thrown.
 */
package com.galrilix.clade.nuxeo.koha.importer.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.core.operation.helper.TypeUtils;
import com.google.common.collect.Maps;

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

@Operation(id = AddKohaMapping.ID, category = "DGA_CLADE", label = "Add/Update Koha Mapping", description = "Add/Update Koha Mapping for import")
public class AddKohaMapping {

    private static final Log log = LogFactory.getLog(AddKohaMapping.class);

    public static final String ID = "DGA_CLADE.AddKohaMapping";

    @Context
    protected CoreSession session;

    @Param(name = "repo", required = false)
    protected String repository = "default";

    @Param(name = "url")
    protected String url;

    @Param(name = "bib")
    protected String bib;

    @Param(name = "portail")
    protected String portail;

    @OperationMethod
    public Blob run() {

        DocumentModel mappingKoha = null;

        // A repository session is opened only when none was injected. The finally block closes
        // only the session opened here.
        boolean openedHere = false;
        if (session == null) {
            session = CoreInstance.openCoreSession(repository);
            openedHere = true;
        }

        try {
            if (log.isInfoEnabled()) {
                log.info("Ajout/Mise à jour du mapping Koha - URL :  " + url + " BIBNAME : " + bib + " PORTAIL : " + portail);
            }

            // bib is not checked, so an entry may be stored with a null or empty bib; only url and
            // portail are required.
            if (Strings.isNullOrEmpty(url) || Strings.isNullOrEmpty(portail)) {
                String msg = "L'URL et le Portail de Mapping Koha ne sont pas valorisés";
                log.error(msg);
                return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
            } else {
                // The configuration document is only used as the parent path if the mapping
                // document has to be created.
                DocumentModel config = TypeUtils.getOrCreateConfiguration(session);
                mappingKoha = getOrCreateMappingKoha(session, config);

                @SuppressWarnings("unchecked")
                List<Map<String, Object>> listMappings = (List<Map<String, Object>>) mappingKoha.getPropertyValue("mko:mapping");

                // A duplicate url and portail pair is only logged: the code still reaches the save
                // below and returns the unchanged document as a normal result.
                if (!checkMapping(listMappings, url, portail)) {
                    log.error("Mapping URL : " + url + " PORTAIL : " + portail + " déjà présent dans la configuration");
                } else {
                    Map<String, Object> map = Maps.newHashMap();
                    map.put("url", url);
                    map.put("bib", bib);
                    map.put("portail", portail);
                    // The entry is appended to the list read from the property, and that same list
                    // is written back on the next line so the document holds the new value.
                    listMappings.add(map);

                    mappingKoha.setPropertyValue("mko:mapping", (Serializable) listMappings);
                    if (log.isInfoEnabled()) {
                        log.info("Ajout du mapping Koha pour l'URL " + url + " et le portail " + portail);
                    }
                }

                // saveDocument persists the mapping document and session.save flushes the session
                // before the JSON is built from it.
                session.saveDocument(mappingKoha);
                session.save();

                // Retour du document de mapping au complet
                return Blobs.createBlob(DocUtils.getDocumentJSON(null, mappingKoha, session), "application/json");
            }
        } catch (Exception e) {
            String msg = "Erreur inconnue lors de l'ajout de mapping : " + e.getMessage();
            log.error(msg);

            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        } finally {
            if (openedHere)
                session.close();
        }
    }

    /**
     * Returns false as soon as one entry matches both values with equals, which is case-sensitive;
     * with url "a" and portail "P", an entry holding url "a" and portail "Q" does not block the
     * add.
     */
    private boolean checkMapping(List<Map<String, Object>> listMappings, String url, String portail) {
        for (Map<String, Object> map : listMappings) {
            if (url.equals(map.get("url")) && portail.equals(map.get("portail"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * retourne le document de mapping Koha, créé sous la configuration s'il n'existe pas
     */
    public static DocumentModel getOrCreateMappingKoha(CoreSession session, DocumentModel config) {
        DocumentModel mappingKoha;
        try {
            // The lookup uses a fixed absolute path, and any exception from it, not only a missing
            // document, leads to the creation branch.
            mappingKoha = session.getDocument(new PathRef("/Configuration/MappingKoha"));
        } catch (Exception e) {
            // The new document is named "MappingKoha" under the configuration's path, so the fixed
            // path above finds it next time only when that path is /Configuration.
            mappingKoha = session.createDocumentModel(config.getPathAsString(), "MappingKoha", "MappingKoha");
            mappingKoha.setPropertyValue("dc:title", "MappingKoha");
            mappingKoha = session.createDocument(mappingKoha);
        }

        return mappingKoha;
    }
}
