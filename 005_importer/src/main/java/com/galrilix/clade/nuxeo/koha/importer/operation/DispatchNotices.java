/*
 * Moves the notices of one type that sit directly under an EspaceBib document into Dossier
 * subfolders of that space, one folder per bibnumber remainder modulo 100. run checks the parent
 * type and the notice type, then loops. In each round, getNotices fetches up to batchSize direct
 * children, each child is moved into the folder from getOrCreateStorageDossier, and the batch is
 * saved and committed. A moved notice is no longer a direct child, so each query returns the next
 * batch, and the loop stops when a query returns nothing.
 */
package com.galrilix.clade.nuxeo.koha.importer.operation;

import javax.ws.rs.core.Context;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.query.sql.NXQL;
import org.nuxeo.runtime.transaction.TransactionHelper;

@Operation(id = DispatchNotices.ID, category = "DGA_CLADE", label = "Dispatch Notices", description = "Dispatch Notices on sub storages")
public class DispatchNotices {

    private static final Log log = LogFactory.getLog(DispatchNotices.class);

    public static final String ID = "DGA_CLADE.DispatchNotices";

    @Context
    protected CoreSession session;

    @Param(name = "repo", required = false)
    protected String repository = "default";

    @Param(name = "type", values = { "NoticeBib", "NoticeAut" }, required = false)
    protected String type = "NoticeBib";

    @Param(name = "doc", required = true)
    protected DocumentModel parent;

    /**
     * Maximum number of notices fetched and moved in one transaction; getNotices passes it as the
     * query limit.
     */
    @Param(name = "batchSize", required = false)
    protected int batchSize = 100;

    @OperationMethod
    public Blob run() {

        if (log.isInfoEnabled()) {
            log.info("Lancement du dispatch des notices " + type + " sous l'espace " + parent.getTitle());
        }
        String result = "dispatched";

        if (session == null) {
            // With no injected session the parent's own session is used; it is not opened here, so
            // it is not closed either.
            session = parent.getCoreSession();
        }

        try {
            // vérification unique sur l'objet parent
            if (!"EspaceBib".equals(parent.getType())) {
                String msg = "Le document parent doit être de type EspaceBib";
                log.error(msg);

                return Blobs.createBlob(new JSONObject().element("return", "ERROR : " + msg).toString(), "application/json");
            }

            // le type doit faire partie des valeurs déclarées du paramètre
            if (!"NoticeBib".equals(type) && !"NoticeAut".equals(type)) {
                String msg = "Le type de notice doit être NoticeBib ou NoticeAut : " + type;
                log.error(msg);

                return Blobs.createBlob(new JSONObject().element("return", "ERROR : " + msg).toString(), "application/json");
            }

            DocumentModelList notices;
            do {
                // démarre une transaction explicite si aucune n'est active
                startTransaction();

                // récupération des notices par lot
                notices = getNotices(parent, type);
                for (DocumentModel notice : notices) {
                    log.info("Dispatch de la notice " + notice.getTitle());

                    String bibNumber = (String) notice.getPropertyValue("clp:bibnumber");
                    // The parent's portail is copied onto any storage folder created for this
                    // notice.
                    String portail = (String) parent.getPropertyValue("clb:portail");

                    DocumentModel dossier = getOrCreateStorageDossier(session, parent.getPathAsString(), portail, bibNumber);

                    // The notice keeps its name; only its parent changes.
                    session.move(notice.getRef(), dossier.getRef(), notice.getName());

                    log.info("Dispatch de la notice " + notice.getTitle() + " vers " + dossier.getPathAsString());
                }

                // The save and commit also run for the final empty batch, before the loop
                // condition ends the loop.
                session.save();

                TransactionHelper.commitOrRollbackTransaction();
                log.info("---> Commit des données des notices");
            }
            // tant qu'il reste des notices à traiter
            while (!notices.isEmpty());

        } catch (Exception e) {
            String msg = "Exception lors du dispatch des notices : " + e.getMessage();
            log.error(msg);
            return Blobs.createBlob(new JSONObject().element("return", "ERROR : " + msg).toString(), "application/json");
        }

        return Blobs.createBlob(new JSONObject().element("return", result).toString(), "application/json");
    }

    protected void startTransaction() {

        if (!TransactionHelper.isTransactionActive()) {
            TransactionHelper.startTransaction();
        }
    }

    private DocumentModelList getNotices(DocumentModel parent, String type) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM Document WHERE ecm:primaryType = ");
        query.append(NXQL.escapeString(type));
        query.append(" AND ");
        query.append("ecm:parentId = ");
        query.append(NXQL.escapeString(parent.getId()));
        query.append(" AND ");
        query.append("ecm:mixinType != 'HiddenInNavigation' AND ");
        query.append("ecm:isCheckedInVersion = 0 AND ");
        query.append("ecm:currentLifeCycleState != 'deleted'");

        log.info("Requête de récupération des notices : " + query.toString());

        // Only the first batchSize matches are returned, and no offset is needed because processed
        // notices have already left the parent.
        return session.query(query.toString(), null, batchSize);
    }

    private DocumentModel getOrCreateStorageDossier(CoreSession session, String parentPath, String portail, String bibNumber) {
        // répartition des notices sur 100 dossiers selon le bibnumber
        int number = Integer.parseInt(bibNumber);
        String modulo = String.valueOf(number % 100);

        // récupération du dossier de stockage du bibnumber
        StringBuilder query = new StringBuilder();
        // The search covers every Dossier anywhere under the parent path whose title equals the
        // remainder, so a matching deeper folder is reused too.
        query.append("SELECT * FROM Dossier WHERE ");
        query.append("ecm:path STARTSWITH '");
        query.append(NXQL.escapeStringInner(parentPath));
        query.append("' AND ");
        query.append("dc:title = '");
        query.append(modulo);
        query.append("' AND ");
        query.append("ecm:mixinType != 'HiddenInNavigation' AND ");
        query.append("ecm:isCheckedInVersion = 0 AND ");
        query.append("ecm:currentLifeCycleState != 'deleted'");

        // requête
        DocumentModelList docs = session.query(query.toString());

        DocumentModel dossier;
        if (docs.isEmpty()) {
            // créer le dossier Nuxeo sous le parent
            dossier = session.createDocumentModel(parentPath, modulo, "Dossier");
            dossier.setPropertyValue("dc:title", modulo);
            dossier.setPropertyValue("dos:titre", modulo);
            dossier.setPropertyValue("clb:portail", portail);

            dossier = session.createDocument(dossier);
            log.info("Création du sous dossier de stockage : " + dossier.getPathAsString());
        } else {
            // sinon récupérer le dossier Nuxeo existant
            dossier = docs.get(0);
        }
        return dossier;
    }

}
