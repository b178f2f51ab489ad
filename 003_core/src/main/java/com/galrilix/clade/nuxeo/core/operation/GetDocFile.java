/*
 * Returns one stored file of a document as a blob, after checking that the caller has "Read" on
 * it. For "EspaceCapi" and "NoticeBib", the image field of their own schema is returned. For any
 * other non-folder document, the image, then the main file, then each associated file is compared
 * with "contenu" by file name or digest, and the first match wins. Refusals and misses come back
 * as a JSON error blob with code "500" rather than as an exception.
 */
package com.galrilix.clade.nuxeo.core.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.helper.NuxeoHelper;

import java.util.List;
import java.util.Map;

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

@Operation(id=GetDocFile.ID, category="DGA_CLADE", label="get files from document", description="get files from document")
public class GetDocFile {

	public static final String ID = "DGA_CLADE.GetDocFile";

	private static final Log log = LogFactory.getLog(GetDocFile.class);

	@Context
	protected CoreSession session;

	@Param(name = "value")
	protected DocumentModel doc;

	@Param(name = "contenu")
	protected String contenu;

	@SuppressWarnings("unchecked")
	@OperationMethod
	public Blob run() {

		if (session == null) {
			session = doc.getCoreSession();
		}

		String msg = "";
		String type = doc.getType();
		// The right is checked for the session principal on the document reference before any
		// field is read.
		if (!session.hasPermission(session.getPrincipal(), doc.getRef(), "Read")) {

			msg = "la récuperation du fichier est impossible, vous n'avez pas les droits  : " + NuxeoHelper.displayDocInfos(doc, session.getPrincipal().getName());
			log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");

		}else if (doc.isFolder() && !("EspaceCapi".equals(type) || "NoticeBib".equals(type))) {

			msg = "la la récuperation du fichier est impossible, le document n'est pas conforme  : " + NuxeoHelper.displayDocInfos(doc, session.getPrincipal().getName());
			log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
		}

		Blob returnBlob;
		if("EspaceCapi".equals(type)){

			// The "contenu" key of the complex image property holds the blob; the caller's
			// "contenu" parameter plays no part in this branch.
			Map<String, Object> mapImg = (Map<String, Object>) doc.getPropertyValue("esc:image");
			returnBlob = (Blob) mapImg.get("contenu");

		}else if("NoticeBib".equals(type)){

			Map<String, Object> mapImg = (Map<String, Object>) doc.getPropertyValue("clp:image");
			returnBlob = (Blob) mapImg.get("contenu");

		}else{

			// The search order decides which blob is returned when several fields share a name or
			// digest: image first, then main file, then associated files.
			returnBlob = getImageDocNum(doc, contenu);
			if(returnBlob == null){
				returnBlob = getFilePrincDocNum(doc, contenu);
				if(returnBlob == null){
					returnBlob = getFileAssocDocNum(doc, contenu);
				}
			}
		}
		// Also covers an empty image slot on "EspaceCapi" or "NoticeBib", where the map's
		// "contenu" value is null.
		if (returnBlob == null) {

			msg = "la récuperation du fichier est impossible, le document ne contient pas le fichier specifié  : " + NuxeoHelper.displayDocInfos(doc, session.getPrincipal().getName());
			log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
		}
		return returnBlob;
	}

	/**
	 * Matches when "contenu" equals either the blob's file name or its digest; a null blob never
	 * matches, so empty file slots are skipped.
	 */
	private boolean isBlobEqual(Blob blob, String contenu){
		return blob != null && (contenu.equals(blob.getFilename()) || contenu.equals(blob.getDigest()));
	}


	@SuppressWarnings("unchecked")
	private Blob getImageDocNum(DocumentModel doc, String contenu){

		Map<String, Object> mapImg = (Map<String, Object>) doc.getPropertyValue("clc:image");
		Blob imageBlob = (Blob) mapImg.get("contenu");
		if(isBlobEqual(imageBlob, contenu)){
			if(log.isInfoEnabled()){
				log.info("Le document " + doc.getTitle() + " contient une image avec le nom ou digest " + contenu);
			}
			return imageBlob;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Blob getFilePrincDocNum(DocumentModel doc, String contenu){

		Map<String, Object> map = (Map<String, Object>) doc.getPropertyValue("clc:fichierprinc");
		Blob mainBlob = (Blob) map.get("contenu");
		if(isBlobEqual(mainBlob, contenu)){
			if(log.isInfoEnabled()){
				log.info("Le document " + doc.getTitle() + " contient un fichier principal avec le nom ou digest " + contenu);
			}
			return mainBlob;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Blob getFileAssocDocNum(DocumentModel doc, String contenu){

		// Associated files are scanned in list order and the first matching entry is returned; an
		// empty list yields null.
		List<Map<String, Object>> listFilesAssoc = (List<Map<String, Object>>) doc.getPropertyValue("clc:fichiersassoc");
		for(Map<String, Object> map : listFilesAssoc){
			Blob assocBlob = (Blob) map.get("contenu");
			if(isBlobEqual(assocBlob, contenu)){
				if(log.isInfoEnabled()){
					log.info("Le document " + doc.getTitle() + " contient un fichier associé avec le nom ou digest " + contenu);
				}
				return assocBlob;
			}
		}
		return null;
	}
}
