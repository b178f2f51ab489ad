package com.galrilix.clade.nuxeo.test;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.core.api.impl.blob.StringBlob;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACL;
import org.nuxeo.ecm.core.api.security.ACP;
import org.nuxeo.ecm.core.blob.binary.AbstractBinaryManager;
import org.nuxeo.ecm.core.event.EventService;
import org.nuxeo.ecm.core.event.impl.EventContextImpl;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.Framework;

import com.galrilix.clade.nuxeo.helper.NuxeoHelper;

/**
 * Boots the host stand-in with the bundles of the test class path, on an empty repository, and
 * runs operations as the example runner does.
 */
public abstract class CladeTestCase {

	static {
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
		System.setProperty("org.apache.commons.logging.simplelog.defaultlog", "off");
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected CoreSession session;

	@Before
	public void startHost() throws Exception {
		Framework.reset();
		Framework.getRuntime().setProperty("nuxeo.binaries.dir", tmp.newFolder("binaries").getPath());
		session = CoreInstance.openCoreSession(null);
	}

	/** Registers the user and makes it the caller of what follows. */
	protected void loginAs(String user, String mentions, String... groups) throws Exception {
		Framework.getService(UserManager.class).registerUser(user, Arrays.asList(groups), mentions);
		Framework.loginAsUser(user);
		session = CoreInstance.openCoreSession(null);
	}

	/** A map of keys and values, given in turn. */
	protected static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put((String) keyValues[i], keyValues[i + 1]);
		}
		return map;
	}

	/** Runs an operation as the current caller; params go by name, value. */
	protected Object run(String id, Object input, Object... params) throws Exception {
		return NuxeoHelper.runOperation(CoreInstance.openCoreSession(null), input, id, map(params));
	}

	/** Fires an event, as the host's scheduler does. */
	protected static void fire(String event) {
		Framework.getService(EventService.class).fireEvent(event, new EventContextImpl());
	}

	/** Runs an operation that answers JSON and parses the answer. */
	protected JSONObject runJson(String id, Object input, Object... params) throws Exception {
		return JSONObject.fromObject(((Blob) run(id, input, params)).getString());
	}

	/** Creates a document; properties go by name, value. */
	protected DocumentModel create(String parentPath, String type, String name, Object... properties) {
		DocumentModel doc = session.createDocumentModel(parentPath, name, type);
		for (int i = 0; i < properties.length; i += 2) {
			doc.setPropertyValue((String) properties[i], (Serializable) properties[i + 1]);
		}
		return session.createDocument(doc);
	}

	protected DocumentModel get(String path) {
		return session.getDocument(new PathRef(path));
	}

	/** Grants the permission to the users or groups in the document's local ACL. */
	protected static void grant(DocumentModel doc, String permission, String... principals) {
		ACP acp = doc.getACP();
		for (String principal : principals) {
			acp.getOrCreateACL(ACL.LOCAL_ACL).add(new ACE(principal, permission, true));
		}
		doc.setACP(acp, true);
	}

	/** Blocks the rights the document inherits, Administrator keeping every right. */
	protected static void blockInheritance(DocumentModel doc) {
		ACP acp = doc.getACP();
		acp.blockInheritance(ACL.LOCAL_ACL, "Administrator");
		doc.setACP(acp, true);
	}

	/** A Domain /clade, an EspaceCapi /clade/esp1 of portal P1 and a Dossier /clade/esp1/dos1. */
	protected void createSpace() {
		create("/", "Domain", "clade", "dc:title", "Clade");
		create("/clade", "EspaceCapi", "esp1", "dos:titre", "Espace 1", "clb:portail", "P1");
		create("/clade/esp1", "Dossier", "dos1", "dos:titre", "Dossier 1");
	}

	protected static Blob blob(String name, String content) {
		StringBlob blob = new StringBlob(content, "text/plain");
		blob.setFilename(name);
		return blob;
	}

	/** The value of a file property: name and content. */
	protected static HashMap<String, Serializable> file(Blob blob) {
		HashMap<String, Serializable> file = new HashMap<>();
		file.put("nom", blob.getFilename());
		file.put("contenu", (Serializable) blob);
		return file;
	}

	/** Asserts that the answer is the error JSON and that its message holds the fragment. */
	protected static void assertError(JSONObject json, String fragment) {
		Assert.assertEquals(json.toString(), "clade-exception", json.getString("entity-type"));
		Assert.assertTrue(json.getString("message"), json.getString("message").contains(fragment));
	}

	protected static String md5(String content) throws Exception {
		return AbstractBinaryManager.toHexString(MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8)));
	}
}
