/*
 * Checks that GetVersion, asked about the repository "default", answers a clade-version JSON
 * naming that repository along with its major version and build number.
 */
package com.galrilix.clade.nuxeo.core.operation;

import static org.junit.Assert.assertEquals;

import net.sf.json.JSONObject;

import org.junit.Test;

import com.galrilix.clade.nuxeo.test.CladeTestCase;

public class GetVersionTest extends CladeTestCase {

	@Test
	public void answersTheVersionAndTheRepository() throws Exception {
		JSONObject version = runJson(GetVersion.ID, null, "repo", "default");
		assertEquals("clade-version", version.getString("entity-type"));
		assertEquals("default", version.getString("repository"));
		assertEquals("1", version.getString("version-major"));
		assertEquals("0000022", version.getString("version-build-number"));
	}
}
