/*
 * For a "DocNumerique", returns as JSON the "EspaceCapi" that contains it plus the one containing
 * each of its proxies. The containing space is found by path rather than by walking parents: the
 * first two segments of the path must name an "EspaceCapi". A single document or proxy outside
 * such a space aborts the whole answer with a JSON error code "500" instead of returning a partial
 * list.
 */
package com.galrilix.clade.nuxeo.core.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.exception.NuxeoCladeException;
import com.google.common.collect.Lists;

import java.util.List;

import javax.ws.rs.core.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.common.utils.Path;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.PathRef;

/**
 * Recupere les Espaces de capitalisations liees a la notice (y compris
 * les copies de reference), en renseignant obligatoirement le doc
 * numerique.
 */
@SuppressWarnings("deprecation")
@Operation(id = GetEspaceNotice.ID, category = "DGA_CLADE", label = "Get Space Notice", description = "Get all spaces containing a notice and all of its copies")
public class GetEspaceNotice {

	public static final String ID = "DGA_CLADE.GetEspaceNotice";

	private static final Log log = LogFactory.getLog(GetEspaceNotice.class);

	@Context
	protected CoreSession session;

	@Param(name = "value")
	protected DocumentModel doc;

	@OperationMethod
	public Blob run() {

		if (session == null){
			session = doc.getCoreSession();
		}

		if (!"DocNumerique".equals(doc.getType())) {

			String msg = "Le document d'entrée doit être de type DocNumerique, type : " + doc.getType() + " non géré";
			log.error(msg);
    		return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
		}
		if(log.isInfoEnabled()){
			log.info("Renvoi des espaces de capitalisation liés au document : " + doc.getTitle());
		}
		// The document's own space comes first, then one entry per proxy in the order getProxies
		// returns them; two proxies in the same space give duplicate entries.
		List<DocumentModel> espaces = Lists.newArrayList();

		try {

			espaces.add(getDocumentEspace(doc));

			DocumentModelList proxies = session.getProxies(doc.getRef(), null);

			for (DocumentModel proxy : proxies){

				espaces.add(getDocumentEspace(proxy));
			}
		} catch (NuxeoCladeException e) {

			log.error(e.getMessage());
    		return Blobs.createBlob(DocUtils.getExceptionJSON("500", e.getMessage()), "application/json");
		}

		return Blobs.createBlob(DocUtils.getEspaceCapiJSON(espaces, session), "application/json");

	}

	private DocumentModel getDocumentEspace(DocumentModel doc) throws NuxeoCladeException{

		Path docPath = doc.getPath();
		// A path needs more than two segments to sit under a space. For example,
		// /domain/space/folder/doc has four, and uptoSegment(2) yields /domain/space, which is
		// then loaded and type-checked.
		if (docPath.segmentCount() > 2){

			Path espacePath = docPath.uptoSegment(2);
			DocumentModel espace = session.getDocument(new PathRef(espacePath.toString()));
			if ("EspaceCapi".equals(espace.getType())){

				if(log.isInfoEnabled()){
					log.info("Récupération de l'espace Parent " + espace.getTitle() + " du document " + doc.getTitle());
				}
				return espace;
			}
			log.error("L'espace parent du document n'est pas de type valide : " + espace.getType());
			// The error is both logged and thrown so that run can put the same message into the
			// JSON reply.
			throw new NuxeoCladeException("L'espace parent du document n'est pas de type valide : " + espace.getType());
		}
		log.error("L'espace parent document " + doc.getTitle() + " n'est pas valide (pas situé sous un domaine)");
		throw new NuxeoCladeException("L'espace parent document " + doc.getTitle() + " n'est pas valide (pas situé sous un domaine)");
	}

}
