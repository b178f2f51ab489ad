package com.galrilix.clade.nuxeo.test;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.nuxeo.ecm.automation.AutomationService;
import org.nuxeo.ecm.automation.OperationContext;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.ecm.platform.usermanager.UserManager;
import org.nuxeo.runtime.api.Framework;

/**
 * Boots the host stand-in with the bundles of the test class path, on an empty repository, and
 * runs operations as the example runner does.
 */
public abstract class CladeTestCase {

	static {
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
		System.setProperty("org.apache.commons.logging.simplelog.defaultlog", "error");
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

	/** Runs an operation as the current caller; params go by name, value. */
	protected Object run(String id, Object input, Object... params) throws Exception {
		Map<String, Object> map = new java.util.HashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			map.put((String) params[i], params[i + 1]);
		}
		OperationContext ctx = new OperationContext(CoreInstance.openCoreSession(null));
		ctx.setInput(input);
		return Framework.getService(AutomationService.class).run(ctx, id, map);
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
}
