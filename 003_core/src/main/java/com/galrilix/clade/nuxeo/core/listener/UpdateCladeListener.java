package com.galrilix.clade.nuxeo.core.listener;

import com.google.common.base.Strings;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.util.StringList;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.model.PropertyNotFoundException;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventContext;
import org.nuxeo.ecm.core.event.EventListener;
import org.nuxeo.ecm.core.event.impl.DocumentEventContext;

/**
 * <p>
 * Listener de mise à jour des documents Clade Commons et Clade Numérique.
 * </p>
 * <p>
 * La mise à jour effectuée est la suivante :
 * <ul>
 * <li>Pour une notice bibliographique ou autorité : recopie le titre clc dans dc, les métadonnées dc dans clc et
 * hérite de l'identifiant de portail du parent</li>
 * <li>Pour un document numérique : reprend éventuellement les informations du dossier parent, puis effectue la même
 * copie que pour les notices et remplit les auteurs de dépôt ainsi que le schéma cln</li>
 * <li>Pour un espace Capi, un espace bib ou un dossier : copie les métadonnées dc dans dos</li>
 * </ul>
 * </p>
 */
public class UpdateCladeListener implements EventListener {

    /**
     * Constante du nom du tag
     */
    private static final String CLC_TITRE_CONST = "clc:titre";

    /**
     * Le logger.
     */
    private static Log log = LogFactory.getLog(UpdateCladeListener.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public void handleEvent(final Event event) {
        EventContext ctx = event.getContext();
        if (!(ctx instanceof DocumentEventContext)) {
            return;
        }
        DocumentModel doc = ((DocumentEventContext) ctx).getSourceDocument();

        if (doc == null) {
            return;
        }

        String type = doc.getType();
        if ("NoticeBib".equals(type) || "NoticeAut".equals(type)) {
            if (log.isDebugEnabled()) {
                log.debug("Mise à jour des données communes de la notice : " + doc.getPropertyValue(CLC_TITRE_CONST));
            }
            copyCladeCommon(doc);
        } else if ("DocNumerique".equals(type)) {
            if (log.isDebugEnabled()) {
                log.debug("Mise à jour des données communes et numériques du document numérique : " + doc.getPropertyValue(CLC_TITRE_CONST));
            }
            CoreSession session = doc.getCoreSession();
            DocumentModel docParent = session.getParentDocument(doc.getRef());

            // on ne vérifie que si le document est created sous un dossier ou capi
            if ("EspaceCapi".equals(docParent.getType()) || "Dossier".equals(docParent.getType())) {
                Map<String, Object> parentProperties = docParent.getProperties("dossier");
                Map<String, Object> properties = doc.getProperties("cladecommon");
                Boolean isDone = false;

                isDone = checkCommonData(isDone, properties);

                if (!isDone) {
                    doc.setPropertyValue(CLC_TITRE_CONST, parentProperties.get("dos:titre").toString());
                    doc.setPropertyValue("clc:auteurdoc", parentProperties.get("dos:auteur").toString());
                    doc.setPropertyValue("clc:complement", parentProperties.get("dos:complement").toString());
                    doc.setProperty("cladecommon", "clc:motscles", parentProperties.get("dos:motscles"));
                    doc.setProperty("cladecommon", "clc:visibilite", parentProperties.get("dos:visibilite"));
                }
            }
            copyCladeCommon(doc);
            copyCladeNumerique(doc);
        } else if ("EspaceCapi".equals(type) || "EspaceBib".equals(type) || "Dossier".equals(type)) {
            copyCladeDossierCommon(doc);
        }
    }

    /**
     * Reporte sur le document l'identifiant de portail de son parent.
     *
     * @param doc le document à traiter
     */
    private void inheritPortalId(DocumentModel doc) {
        CoreSession session = doc.getCoreSession();
        DocumentModel parentDoc = session.getParentDocument(doc.getRef());
        try {
            String portail = (String) parentDoc.getPropertyValue("clb:portail");
            if (!Strings.isNullOrEmpty(portail)) {
                doc.setPropertyValue("clb:portail", portail);
                if (log.isDebugEnabled()) {
                    log.debug("Héritage de l'identifiant de portail " + portail + " sur le document " + doc.getTitle() + " [" + doc.getType() + "]");
                }
            } else {
                log.error("Le parent du document " + doc.getTitle() + " ne possède pas d'identifiant de portail valide");
            }
        } catch (PropertyNotFoundException e) {
            log.error("Le parent du document " + doc.getTitle() + " ne possède pas d'identifiant de portail");
        }
    }

    /**
     * Check if all metadats are setted. Currently always considers them set.
     *
     * @param isDone to know if all metadats are setted or not
     * @param properties to get all properties
     * @return always true.
     */
    private Boolean checkCommonData(Boolean isDone, Map<String, Object> properties) {

        if (log.isDebugEnabled()) {
            log.debug("Check des propriétés : " + properties + " " + isDone);
        }

        return true;
    }

    /**
     * Copie du titre clc vers dc et des métadonnées du schéma dc vers clc.
     *
     * @param doc le document à traiter
     */
    private void copyCladeCommon(DocumentModel doc) {
        String title = (String) doc.getPropertyValue(CLC_TITRE_CONST);
        if (!Strings.isNullOrEmpty(title)) {
            doc.setPropertyValue("dc:title", doc.getPropertyValue(CLC_TITRE_CONST));
        }

        doc.setPropertyValue("clc:contributeurs", doc.getPropertyValue("dc:contributors"));
        doc.setPropertyValue("clc:depot", doc.getPropertyValue("dc:created"));
        doc.setPropertyValue("clc:modif", doc.getPropertyValue("dc:modified"));
        inheritPortalId(doc);
    }

    /**
     * Copie des métadonnées du schéma dc vers les schémas clc et cln.
     *
     * @param doc le document à traiter
     */
    private void copyCladeNumerique(DocumentModel doc) {
        doc.setPropertyValue("clc:auteurdepot", doc.getPropertyValue("dc:creator"));

        StringList newValues = new StringList();
        String[] listValues = (String[]) doc.getPropertyValue("clc:auteursdepot");

        // une liste de clade peut être null !
        if (listValues != null) {
            for (String curValue : listValues) {
                newValues.add(curValue);
            }
        }

        // ajout du nouveau porteur associé à ce document, s'il n'y est pas déjà, et sauvegarde
        if (!newValues.contains(doc.getPropertyValue("dc:creator").toString())) {
            newValues.add(doc.getPropertyValue("dc:creator").toString());
        }
        doc.setPropertyValue("clc:auteursdepot", newValues);

        doc.setPropertyValue("cln:nxuid", doc.getId());
        doc.setPropertyValue("cln:nxchemin", doc.getPathAsString());
    }

    /**
     * Copie des métadonnées du schéma dc vers dos pour tous les dossiers.
     *
     * @param doc le document à traiter
     */
    private void copyCladeDossierCommon(DocumentModel doc) {
        String title = (String) doc.getPropertyValue("dos:titre");
        if (!Strings.isNullOrEmpty(title)) {
            doc.setPropertyValue("dc:title", title);
        }

        doc.setPropertyValue("dos:auteur", doc.getPropertyValue("dc:creator"));
        doc.setPropertyValue("dos:creation", doc.getPropertyValue("dc:created"));
        doc.setPropertyValue("dos:modif", doc.getPropertyValue("dc:modified"));

        if (log.isDebugEnabled()) {
            log.debug("Mise à jour des infos du dossier " + doc.getTitle() + " titre : " + title + " auteur " + doc.getPropertyValue("dc:creator"));
        }

        /**
         * on hérite de l'appartenance au portail uniquement pour un dossier.
         */
        if ("Dossier".equals(doc.getType())) {
            inheritPortalId(doc);
        }
    }
}
