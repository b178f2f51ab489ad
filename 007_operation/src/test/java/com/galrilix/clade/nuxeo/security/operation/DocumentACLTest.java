/*
 * Tests ModifyDocumentACL and GetDocumentACL. Both answer a document's rights as entries split
 * into local and inherited, each mapping a user or group to its permission. Block and unblock
 * control inheritance from the parent.
 */
package com.galrilix.clade.nuxeo.security.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import net.sf.json.JSONObject;

import org.junit.Test;

import com.galrilix.clade.nuxeo.test.CladeTestCase;

public class DocumentACLTest extends CladeTestCase {

	@Test
	public void modifiesAndAnswersTheLocalAndInheritedRights() throws Exception {
		createSpace();
		// Grants P1_USERS on the space so that dos1 inherits it.
		runJson(ModifyDocumentACL.ID, null, "value", "/clade/esp1", "newAcls", map("P1_USERS", "ReadWrite"));
		// Blocking on dos1 leaves its inherited rights empty.
		JSONObject entries = runJson(ModifyDocumentACL.ID, null, "value", "/clade/esp1/dos1", "newAcls", map("bob", "Read"), "block", true)
				.getJSONObject("entries");
		assertEquals("Read", entries.getJSONObject("local").getString("bob"));
		assertTrue(entries.getJSONObject("inherited").isEmpty());

		// Removing bob's entry and unblocking restores inheritance.
		entries = runJson(ModifyDocumentACL.ID, null, "value", "/clade/esp1/dos1", "removedAcls", map("bob", "Read"), "unblock", true)
				.getJSONObject("entries");
		assertFalse(entries.getJSONObject("local").has("bob"));
		entries = runJson(GetDocumentACL.ID, null, "value", "/clade/esp1/dos1").getJSONObject("entries");
		assertEquals("ReadWrite", entries.getJSONObject("inherited").getString("P1_USERS"));
		// The inherited rights also list administrators from higher up.
		assertEquals("Everything", entries.getJSONObject("inherited").getString("administrators"));
		assertEquals("Everything", entries.getJSONObject("local").getString("Administrator"));
	}

	@Test
	public void refusesBlockWithUnblockAndNothingToChange() throws Exception {
		createSpace();
		// Block and unblock together are refused, and so is a call with nothing to change.
		assertError(runJson(ModifyDocumentACL.ID, null, "value", "/clade/esp1", "block", true, "unblock", true), "en même temps");
		assertError(runJson(ModifyDocumentACL.ID, null, "value", "/clade/esp1"), "Aucune modification de droits");
	}
}
