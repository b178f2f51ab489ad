/*
 * Automation operation that changes permissions on the input document and returns its resulting
 * ACL as JSON. run checks the flag combination and loads the ACP through AclUtils. It then
 * applies, in order, inheritance blocking or unblocking, added entries and removed entries. The
 * ACP is written back only when one of these steps reports a change. Invalid requests come back as
 * a JSON error blob with code 500.
 */
package com.galrilix.clade.nuxeo.security.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.helper.AclUtils;
import com.galrilix.clade.nuxeo.helper.NuxeoHelper;
import com.google.common.collect.Lists;

import java.security.Principal;
import java.util.List;

import javax.ws.rs.core.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.automation.core.util.Properties;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.impl.blob.StringBlob;
import org.nuxeo.ecm.core.api.security.ACP;

@Operation(id = ModifyDocumentACL.ID, category = "DGA_CLADE", label = "Modify ACL", description = "Modify ACL on a specific document")
public class ModifyDocumentACL {

	public static final String ID = "DGA_CLADE.ModifyDocumentACL";

	private static final Log log = LogFactory.getLog(ModifyDocumentACL.class);

	/**
	 * Session injectée.
	 */
	@Context
	protected CoreSession session;

	@Param(name = "block", required = false)
	protected Boolean blockInheritance = false;

	@Param(name = "unblock", required = false)
	protected Boolean unblockInheritance = false;

	@Param(name = "newAcls", required = false)
	protected Properties newAcls = null;

	@Param(name = "removedAcls", required = false)
	protected Properties removedAcls = null;

	@Param(name = "value")
	protected DocumentModel doc;

	@OperationMethod
	public Blob run() {

		if (this.session == null) {
			this.session = this.doc.getCoreSession();
		}

		Principal principal = this.session.getPrincipal();
		String currentUser = principal.getName();

		// Block and unblock contradict each other, so the pair is refused before the ACP is read.
		if (blockInheritance && unblockInheritance) {
			String msg = "Le blocage et le déblocage de l'héritage des droits ne peuvent être activés en même temps sur le document : "
					+ NuxeoHelper.displayDocInfos(this.doc, currentUser);
			log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
		}

		// Rejects a call with nothing to do; non-null but empty newAcls or removedAcls maps pass
		// here and are then skipped by the size checks below.
		if (!blockInheritance && !unblockInheritance && newAcls == null && removedAcls == null) {
			String msg = "Aucune modification de droits spécifiée sur le document : "
					+ NuxeoHelper.displayDocInfos(this.doc, currentUser);
			log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
		}

		ACP acp = AclUtils.getDocACL(this.doc);

		// On cree un flag qui indique si l'ACP a ete chnage, dans quel cas il
		// faudra l'updater sur le document.
		boolean permissionChanged = false;

		// Messages are collected and written only after the add and remove steps have run.
		List<String> logInfoList = Lists.newArrayList();

		if (blockInheritance) {
			// The flag takes the boolean returned by blockInheritance rather than being forced to
			// true as in the add and remove steps.
			permissionChanged = acp.blockInheritance("local", currentUser);
			logInfoList.add("Blocage des droits hérités sur le document : "
					+ NuxeoHelper.displayDocInfos(this.doc, currentUser));
		}

		if (unblockInheritance) {
			permissionChanged = acp.unblockInheritance("local");
			logInfoList.add("Déblocage des droits hérités sur le document : "
					+ NuxeoHelper.displayDocInfos(this.doc, currentUser));
		}

		if (newAcls != null && newAcls.size() != 0) {
			acp = AclUtils.addACLToACP(newAcls, acp, currentUser, log, doc);
			permissionChanged = true;
		}

		// Removal runs after addition, on the ACP that addACLToACP returned.
		if (removedAcls != null && removedAcls.size() != 0) {
			acp = AclUtils.removeRights(removedAcls, acp, currentUser, log, doc);
			permissionChanged = true;
		}

		if (log.isInfoEnabled()) {
			for (String logInfo : logInfoList) {
				log.info(logInfo);
			}
		}

		// setACP with overwrite true replaces the document's ACP with the modified one.
		if (permissionChanged) {
			this.doc.setACP(acp, true);
		}

		return new StringBlob(DocUtils.getACLJSON(doc, session), "application/json");
	}

}
