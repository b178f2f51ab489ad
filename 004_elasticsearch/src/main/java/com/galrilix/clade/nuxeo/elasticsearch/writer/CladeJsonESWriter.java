/*
 * Writes a document's schema properties as Elasticsearch JSON, extending the Nuxeo document
 * writer. writeSchemas resolves the schema list and calls writeProperties once per schema, which
 * writes each property under the schema's prefix, omitting null and empty values. For
 * "DocNumerique" documents it replaces the cln:espace value with the title of the space returned
 * by NuxeoHelper. For "DocNumerique" and folder types it holds back the group and user properties;
 * copyGroupsAndUsers then merges principals from the document's ACLs into them and writes them
 * after all the other properties.
 */
package com.galrilix.clade.nuxeo.elasticsearch.writer;

import com.galrilix.clade.nuxeo.helper.NuxeoHelper;

import java.io.IOException;
import java.util.Collection;

import javax.servlet.ServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.JsonGenerator;
import org.nuxeo.ecm.automation.core.util.JSONPropertyWriter;
import org.nuxeo.ecm.automation.core.util.StringList;
import org.nuxeo.ecm.automation.jaxrs.io.documents.JsonESDocumentWriter;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.model.Property;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACL;
import org.nuxeo.ecm.core.io.download.DownloadService;
import org.nuxeo.ecm.core.schema.SchemaManager;
import org.nuxeo.ecm.platform.web.common.vh.VirtualHostHelper;
import org.nuxeo.runtime.api.Framework;

public class CladeJsonESWriter extends JsonESDocumentWriter {

	private static final Log log = LogFactory.getLog(CladeJsonESWriter.class);

	@Override
	protected void writeSchemas(JsonGenerator jg, DocumentModel doc, String[] schemas) throws IOException {

		// A null array or a single "*" selects every schema of the document.
		if ((schemas == null) || ((schemas.length == 1) && "*".equals(schemas[0]))) {
			schemas = doc.getSchemas();
		}

		for (String schema : schemas) {
			// The request is always null here, so no file base URL is set on the property writer.
			writeProperties(jg, doc, schema, (ServletRequest) null);
		}
	}

	protected static void writeProperties(JsonGenerator jg, DocumentModel doc, String schema, ServletRequest request)
			throws IOException {

		Collection<Property> properties = doc.getPropertyObjects(schema);

		// A schema with no properties writes nothing and skips the prefix lookup.
		if (properties.isEmpty()) {
			return;
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Indexation des propriétés du document " + doc.getTitle() +" [" +doc.getType() +"]");
		}

		SchemaManager schemaManager = Framework.getService(SchemaManager.class);
		String prefix = schemaManager.getSchema(schema).getNamespace().prefix;
		// When the namespace has no prefix, the schema name itself is used as the JSON key prefix.
		if ((prefix == null) || (prefix.length() == 0)) {
			prefix = schema;
		}

		JSONPropertyWriter writer = JSONPropertyWriter.create().writeNull(false).writeEmpty(false).prefix(prefix);

		// Blob URLs are built as base URL + download URL + "/", and only when a request is given.
		if (request != null) {
			DownloadService downloadService = Framework.getService(DownloadService.class);
			String blobUrlPrefix = VirtualHostHelper.getBaseURL(request) + downloadService.getDownloadUrl(doc, null, null) + "/";
			writer.filesBaseUrl(blobUrlPrefix);
		}
		
		DocumentModel espaceCapi = null;
		boolean isDocNumerique = false;
		boolean isDossier = false;
		if ("DocNumerique".equals(doc.getType())) {
			// If no space is found, cln:espace keeps its stored value.
			espaceCapi = NuxeoHelper.getDocumentEspace(doc);
			isDocNumerique = true;
		}
		// TODO externaliser type dossier (+espaces ?) dans le plugin de définition des LO de l'EGM CLADE
		if ("EspaceCapi".equals(doc.getType()) || "EspaceBib".equals(doc.getType()) || "Dossier".equals(doc.getType())) {
			isDossier = true;
		}
		
		Property pGroups = null;
		Property pUsers = null;

		for (Property p : properties) {
			if (log.isDebugEnabled()) {
				log.debug("Ecriture de la propriété " +p.getName() +" : " +p.getValue());
			}
			if (isDocNumerique) {
				if (espaceCapi != null) {
					if (log.isDebugEnabled()) {
						log.debug("ES INDEXING : " + doc.getTitle() + " - " + p.getName() + " - " + espaceCapi.getTitle());
					}
					// The title is set on the document's own Property before it is written.
					if ("cln:espace".equals(p.getName())) {
						p.setValue(espaceCapi.getTitle());
					}
				}
				if ("clc:grps".equals(p.getName())) {
					pGroups = p;
				}
				if ("clc:users".equals(p.getName())) {
					pUsers = p;
				}
			}
			// Matching uses full prefixed names, so groups and users are only captured when they
			// belong to the schema being written in this call.
			if (isDossier) {
				if ("dos:grps".equals(p.getName())) {
					pGroups = p;
				}
				if ("dos:users".equals(p.getName())) {
					pUsers = p;
				}
			}
			// The groups and users are written once, by copyGroupsAndUsers.
			if (p != pGroups && p != pUsers) {
				writer.writeProperty(jg, p);
			}
		}
		
		// Runs once per schema call; in a schema without the grps or users property, both
		// arguments are null, so nothing is written for it.
		if (isDocNumerique || isDossier) {
			// alimentation des propriétés users et groups pour la recherche
			copyGroupsAndUsers(doc, pGroups, pUsers, writer, jg);
		}
		
	}
	
	private static void copyGroupsAndUsers(DocumentModel doc, Property pGroups, Property pUsers, JSONPropertyWriter writer, JsonGenerator jg) {

		ACL[] aclsDoc = doc.getACP().getACLs();
		StringList listGroups = new StringList();
		StringList listUsers = new StringList();
		try {
			for (ACL acl : aclsDoc) {
				ACE[] aces = acl.getACEs();
				log.info("ACL : " + acl.getName());

				for (ACE ace : aces) {
					log.info("ACE " + ace.getUsername() + " : " + ace.getPermission());

					// For example, "jdoe@host" becomes a user, "TEAM_A" becomes a group, and
					// "SITE_USERS" is skipped.
					String userName = ace.getUsername();
					// principaux techniques exclus ; les noms contenant "@" sont des utilisateurs, les autres des groupes
					if (
							!"administrators".equals(userName) && !"members".equals(userName) && !"Everyone".equals(userName) && !"Administrator".equals(userName)
								&& userName.contains("_ADMINISTRATORS") == false && userName.contains("_USERS") == false && userName.contains("_ESPACE_MANAGERS") == false
					)
					{
						if (userName.contains("@") == false) {
							listGroups.add(userName);
						} else {
							listUsers.add(userName);
						}
					}
				}
			}

			// ACE names come first, then any stored names not already present: ACL {A} plus stored
			// {B, A} gives {A, B}. If the ACLs yield no groups, the stored value stays unchanged.
			if (!listGroups.isEmpty() && pGroups != null) {

				if (pGroups.getValue() != null) {
					for (String group : (String[]) pGroups.getValue()) {
						if (!listGroups.contains(group)) {
							listGroups.add(group);
						}
					}
				}

				pGroups.setValue(listGroups);
			}
			// The property is written even when unchanged, because the main loop skipped it.
			if (pGroups != null) {
				writer.writeProperty(jg, pGroups);
			}

			if (!listUsers.isEmpty() && pUsers != null) {
				if (pUsers.getValue() != null) {
					for (String user : (String[]) pUsers.getValue()) {
						if (!listUsers.contains(user)) {
							listUsers.add(user);
						}
					}
				}
				pUsers.setValue(listUsers);
			}
			if (pUsers != null) {
				writer.writeProperty(jg, pUsers);
			}


		} catch (IOException e) {
			// The error is logged, not rethrown, so the caller's indexing continues, possibly
			// without these properties.
			log.error("Erreur d'indexation des propriétés de Groups et Users", e);
		}

	}
}
