package com.galrilix.clade.nuxeo.core.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.helper.NuxeoHelper;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Context;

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
import org.nuxeo.ecm.core.api.IdRef;

/**
 * Opération de suppression de document. Le document à supprimer est passé par son Id. Dans le cas des Proxy on
 * supprime soit la relation avec le document initial (Proxy déréférencé), soit on supprime le document source et les
 * éventuels Proxies.
 *
 */
@Operation(id = DeleteDocs.ID, category = "DGA_CLADE", label = "Delete Documents", description = "delete documents from their IDs")
public class DeleteDocs {

    /**
     * ID de l'operation
     */
    public static final String ID = "DGA_CLADE.DeleteDocs";

    /**
     * Le logger.
     */
    private static final Log log = LogFactory.getLog(DeleteDocs.class);

    /**
     * Session nuxeo utilisée pour la requese
     */
    @Context
    protected CoreSession session;

    /**
     * Paramètre : la liste des documents ou proxies à détruire.
     */
    @Param(name = "docs", required = true)
    protected DocumentModelList docs;

    /**
     * Paramètre : Si la suppression est totale dans le cas des Proxies (défaut vrai, false supprime uniquement le lien
     * Proxy).
     */
    @Param(name = "hardRemove", required = false)
    protected Boolean hardRemove = true;

    /**
     * Operation method.
     *
     * @return la réponse JSON.
     */
    @OperationMethod
    public Blob run() {
        // on vérifie les paramètres de l'opération
        // 0 on vérifie que la liste n'est pas vide
        List<DocumentModel> listToDelete = new ArrayList<DocumentModel>();

        if (docs == null || docs.isEmpty()) {
            final String msg = "la liste des documents est vide";
            log.error(msg);
            return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
        }

        if (session == null) {
            session = docs.get(0).getCoreSession();
        }
        // 1 on vérifie que les documents à supprimer existent réellement
        for (DocumentModel doc : docs) {
            if (!session.exists(doc.getRef())) {
                final String msg = "le document : " + doc.getTitle() + " n'existe pas";
                log.error(msg);
                return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
            }
            // on ne retiens que les documents effetivement existants.
            listToDelete.add(doc);
        }

        // 2 On vérifie les droits du currentUser sur tous les documents avant d'en supprimer un seul
        for (DocumentModel docToDelete : listToDelete) {
            if (!session.hasPermission(session.getPrincipal(), docToDelete.getRef(), "Remove")) {
                final String msg = "L'utilisateur courant n'a pas les droits de supprimer des documents." + " suppression impossible du document : "
                        + NuxeoHelper.displayDocInfos(docToDelete, session.getPrincipal().getName());
                log.error(msg);
                return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
            }
        }

        // 3 On supprime les documents, sauf ceux déjà supprimés avec un document ou un proxy précédent
        for (DocumentModel docToDelete : listToDelete) {
            if (session.exists(docToDelete.getRef())) {
                removeDocument(docToDelete);
            }
        }

        final String msg = "la liste des documents a été supprimée avec succès";
        log.info(msg);
        session.save();
        return Blobs.createBlob(DocUtils.getDeletedResponseJSON(session.getRepositoryName(), listToDelete.size()), "application/json");
    }

    /**
     * Gère la suppression du document
     *
     * @param docToDelete le document à supprimer
     */
    private void removeDocument(DocumentModel docToDelete) {
        if (!(docToDelete.isProxy())) {
            // on supprime tous les proxies associés
            removeDocumentProxies(docToDelete);

            // on détruit le doc
            session.removeDocument(docToDelete.getRef());
            if (log.isInfoEnabled()) {
                log.info("Suppression du document initial " + docToDelete.getTitle());
            }
        } else {
            // le document à supprimer est un proxy

            // si le mode de suppression est total
            if (hardRemove) {
                String idSourceDoc = docToDelete.getSourceId();
                DocumentModel docSource = session.getDocument(new IdRef(idSourceDoc));
                // on supprime ses proxies et le document
                removeDocumentProxies(docSource);
                session.removeDocument(docSource.getRef());

                if (log.isInfoEnabled()) {
                    log.info("Suppression du document initial " + docToDelete.getTitle());
                }
            } else {
                // on enlève juste la référence de proxy au document initial
                session.removeDocument(docToDelete.getRef());
                if (log.isInfoEnabled()) {
                    log.info("Déréférencement du Proxy " + docToDelete.getTitle() + " situé sous " + docToDelete.getPathAsString());
                }
            }

        }
    }

    /**
     * Supprime tous les proxies associés à un document.
     *
     * @param docToDelete le document dont on supprime les proxies
     */
    private void removeDocumentProxies(DocumentModel docToDelete) {
        DocumentModelList proxies = session.getProxies(docToDelete.getRef(), null);
        if (!proxies.isEmpty()) {
            for (DocumentModel proxy : proxies) {
                session.removeDocument(proxy.getRef());
                if (log.isInfoEnabled()) {
                    log.info("Suppression du Proxy " + proxy.getPathAsString() + " du document initial " + docToDelete.getTitle());
                }
            }
        }
    }

}
