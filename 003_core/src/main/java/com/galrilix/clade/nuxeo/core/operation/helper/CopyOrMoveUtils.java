package com.galrilix.clade.nuxeo.core.operation.helper;

import com.galrilix.clade.nuxeo.helper.AclUtils;
import com.galrilix.clade.nuxeo.helper.NuxeoHelper;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.util.Properties;
import org.nuxeo.ecm.automation.core.util.StringList;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACP;

/**
 * Static helpers that copy or move a document under a folder and report the result as a JSON blob.
 * The private constructor keeps the class from being instantiated.
 */
public class CopyOrMoveUtils {

	private static final Log log = LogFactory.getLog(CopyOrMoveUtils.class);

	private CopyOrMoveUtils() {
	}

	/**
	 * Copie ou déplace un proxy/document
	 *
	 * @param session
	 * @param doc : document à déplacer
	 * @param destination : dossier destination
	 * @param metadatas : metadatas à récupérer sur le document
	 * @param excludes : identifiants des documents à ne pas copier
	 * @param copy
	 * @param log
	 * @return JSON
	 */
	public static Blob copyOrMovedocument(CoreSession session, DocumentModel doc, DocumentModel destination, Properties metadatas, StringList excludes, final Boolean copy,
			Log log) {
		DocumentModel copiedOrMovedDoc;

		// Without a session, the document's own session is used, so doc must then be attached to
		// one.
		if (session == null) {
			session = doc.getCoreSession();
		}
		
		// Validation failures do not throw. They return a JSON error blob with code "500", and
		// nothing has been copied, moved or saved.
		if (!destination.isFolder()) {

			String msg = "La destination doit être de type conteneur : " + NuxeoHelper.displayDocInfos(destination, session.getPrincipal().getName());
			log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
		}

		// The refs are compared, so the check holds even when destination is another DocumentModel
		// instance for the same folder.
		if (doc.getParentRef().equals(destination.getRef())) {
			String msg = "Le dossier destination ne doit pas etre le parent de la source : " + NuxeoHelper.displayDocInfos(destination, session.getPrincipal().getName());
			log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
		}

		// A folder copied into itself or one of its subfolders would find its own copy among its children, endlessly.
		if (copy && (destination.getPathAsString() + "/").startsWith(doc.getPathAsString() + "/")) {
			String msg = "Le dossier destination ne doit pas etre la source ou l'un de ses sous-dossiers : " + NuxeoHelper.displayDocInfos(destination, session.getPrincipal().getName());
			log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
		}
		
		// Exclusions only filter the children of a folder copy. A non-folder root is therefore
		// refused whenever excludes is non-null, even if the list is empty.
		if (excludes!=null && !doc.isFolder()) {
			
			String msg = "La racine de la copie "+doc.getTitle()+" doit être de type conteneur en cas d'exclusions de documents";
			log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
		}
		
		// The source ACEs are read before the copy or move, so these are the rights applied to the
		// result afterwards.
		List<ACE> acesSrc = AclUtils.getDocACEs(doc);

		// copy is a Boolean, so a null value throws NullPointerException on unboxing.
		if (copy) {

			copiedOrMovedDoc = copyProxy(session, doc, destination, excludes);
			// A NoticeBib root listed in excludes is not copied at all.
			if (copiedOrMovedDoc == null) {
				String msg = "La racine de la copie " + doc.getTitle() + " fait partie des documents exclus";
				log.error(msg);
				return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
			}

		} else {

			// The moved document keeps its current name in the destination.
			copiedOrMovedDoc = session.move(doc.getRef(), destination.getRef(), doc.getName());
			if (log.isInfoEnabled()) {
				log.info("Déplacement du document " + doc.getTitle() + " (" + doc.getId() + ") vers la destination " + destination.getTitle() + " (" + destination.getId() + ")");
			}
		}

		// Mise à jour de l'ACL
		updateDocRights(session, acesSrc, copiedOrMovedDoc);

		// A single save covers both the copy or move and the rights update.
		session.save();

		return Blobs.createBlob(DocUtils.getDocumentJSON(metadatas, copiedOrMovedDoc, session), "application/json");
	}

	/**
	 * Permet de copier un proxy er ses vesions
	 *
	 * @param session
	 * @param source
	 * @param destination
	 * @param excludes 
	 */
	private static DocumentModel copyProxy(CoreSession session, DocumentModel source, DocumentModel destination, StringList excludes) {

		// Stays null when the source is a non-folder or NoticeBib listed in excludes.
		DocumentModel copiedOrMovedDoc = null;
		
		// Folders other than NoticeBib are recreated as real folders and their children are walked
		// recursively. NoticeBib and non-folders become proxies instead.
		if (source.isFolder() && !"NoticeBib".equals(source.getType())) {
			// Duplication du dossier s'il ne s'agit pas d'une notice bibliographique
			copiedOrMovedDoc = duplicateDossier(session, source, destination);
			if (log.isInfoEnabled()) {
				log.info("Duplication du dossier " + source.getTitle() + " (" + source.getId() + ") vers la destination " + destination.getTitle() + " (" + destination.getId() + ")");
			}

			// Requête pour récupérer les documents enfants
			DocumentModelList childs = session.query("SELECT * FROM Document WHERE ecm:parentId = '" + source.getId() + "' AND " + "ecm:mixinType != 'HiddenInNavigation' AND "
					+ "ecm:isCheckedInVersion = 0 AND " + "ecm:currentLifeCycleState != 'deleted'");
			// Only children that are not hidden, not checked-in versions and not deleted are
			// copied. The same excludes list is passed down, so an excluded id is skipped at any
			// depth. A folder listed in excludes is still duplicated.
			if (!childs.isEmpty()) {
				// Parcours des enfants pour les copier
				for (DocumentModel child : childs) {
					copyProxy(session, child, copiedOrMovedDoc, excludes);
				}
			}

		} else if (excludes==null || !excludes.contains(source.getId())) {
			// Sinon, on copie le document en tant que proxy
			DocumentModel childWorkingCopyDoc = session.getWorkingCopy(source.getRef());
			// The proxy targets the working copy of the source, not a fixed version.
			copiedOrMovedDoc = session.createProxy(childWorkingCopyDoc.getRef(), destination.getRef());
			copiedOrMovedDoc = session.saveDocument(copiedOrMovedDoc);

			if ("NoticeBib".equals(source.getType())) {

				// The ExplBib children of a NoticeBib are attached as proxies under the new
				// NoticeBib proxy. They are not checked against excludes.
				DocumentModelList noticesExpl = session
						.query("SELECT * FROM ExplBib WHERE ecm:parentId = '" + source.getId() + "' AND " + "ecm:mixinType != 'HiddenInNavigation' AND " + "ecm:isCheckedInVersion = 0 AND " + "ecm:currentLifeCycleState != 'deleted'");
				if (!noticesExpl.isEmpty()) {
					// Parcours des enfants pour les copier
					for (DocumentModel noticeExpl : noticesExpl) {
						// Sinon, on copie le document en tant que proxy
						DocumentModel childWorkingCopyExpl = session.getWorkingCopy(noticeExpl.getRef());
						DocumentModel copiedExpl = session.createProxy(childWorkingCopyExpl.getRef(), copiedOrMovedDoc.getRef());

						copiedExpl = session.saveDocument(copiedExpl);
					}
				}
			}
			if (log.isInfoEnabled()) {
				log.info("Copie du proxy du document " + source.getTitle() + " (" + source.getId() + ") vers la destination " + destination.getTitle() + " (" + destination.getId() + ")");
			}
		}
		return copiedOrMovedDoc;
	}

	/**
	 * Permet de dupliquer un dossier
	 *
	 * @param session
	 * @param source
	 * @param destination
	 */
	private static DocumentModel duplicateDossier(CoreSession session, DocumentModel source, DocumentModel destination) {

		// The copy is created under the destination path with the source's name and type.
		DocumentModel duplicatedDoc = session.createDocumentModel(destination.getPathAsString(), source.getName(), source.getType());

		// On ne récupère que les schéma dossier et dublincore
		duplicatedDoc.setProperties("dublincore", source.getProperties("dublincore"));
		// Only the dublincore and dossier schemas are carried over. Any other schema keeps its
		// default values.
		duplicatedDoc.setProperties("dossier", source.getProperties("dossier"));
		duplicatedDoc = session.createDocument(duplicatedDoc);

		return duplicatedDoc;
	}

	/**
	 * Met à jour les droit du document copié selon le document source + le droit
	 * de l'utilisateur courant. Ne préserve pas l'héritage.
	 * 
	 * @param session
	 * @param acesSrc
	 * @param destDoc
	 */
	public static void updateDocRights(CoreSession session, List<ACE> acesSrc, DocumentModel destDoc) {

		// Any failure here is only logged. The caller still saves the copy or move.
		try {

			String currentUSer = session.getPrincipal().getName();
			ACP acpDest = AclUtils.getDocACL(destDoc);

			// Inheritance is blocked in the "local" ACL before the source ACEs are added, so the
			// result does not take its rights from its new parent.
			acpDest.blockInheritance("local", currentUSer);
			acpDest = AclUtils.addACEToACP(acesSrc, acpDest, currentUSer, log, destDoc);

			// With overwrite set to true, the existing ACP of destDoc is replaced.
			destDoc.setACP(acpDest, true);

		} catch (Exception e) {
			log.error("Erreur de mise à jour des droits " + acesSrc + " sur le document " + destDoc.getId());
		}
	}
}
