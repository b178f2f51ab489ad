/*
 * Checks GetNbDocs, which counts the folders and documents under a path as one caller may see
 * them. count logs in a user with the given mentions and groups, runs the operation on esp1, and
 * formats count-folder/count-doc. Each assertion therefore compares what one caller sees. The
 * tests cover visibility values, mentions, local restrictions, a deny entry, an unregistered user,
 * and refusal without read access.
 */
package com.galrilix.clade.nuxeo.core.operation;

import static org.junit.Assert.assertEquals;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACL;
import org.nuxeo.ecm.core.api.security.ACP;
import org.nuxeo.runtime.api.Framework;

import com.galrilix.clade.nuxeo.test.CladeTestCase;

public class GetNbDocsTest extends CladeTestCase {

	/**
	 * After this, only the named principal and Administrator, who keeps every right through
	 * blockInheritance, can read the document.
	 */
	private void restrict(DocumentModel doc, String reader) {
		grant(doc, "Read", reader);
		blockInheritance(doc);
	}

	/**
	 * Mentions pair a portal with a mention, as in P1:M1, with entries separated by commas.
	 * loginAs reopens the session, so each call counts as the new user.
	 */
	private String count(String user, String mentions, String... groups) throws Exception {
		loginAs(user, mentions, groups);
		JSONObject json = runJson(GetNbDocs.ID, null, "value", "/clade/esp1");
		// With the tree below, Administrator gets "1/6": one folder, dos1, and six documents (five
		// in dos1 plus the notice in esp1).
		return json.getInt("count-folder") + "/" + json.getInt("count-doc");
	}

	@Test
	public void countsWhatEachUserMaySee() throws Exception {
		createSpace();
		create("/clade/esp1/dos1", "DocNumerique", "public", "clc:titre", "P", "clc:visibilite", "Public");
		create("/clade/esp1/dos1", "DocNumerique", "mention", "clc:titre", "M", "clc:mentions", "M1");
		create("/clade/esp1/dos1", "DocNumerique", "conf", "clc:titre", "C", "clc:visibilite", "Confidentiel");
		restrict(create("/clade/esp1/dos1", "DocNumerique", "jdoe", "clc:titre", "J"), "jdoe");
		restrict(create("/clade/esp1/dos1", "DocNumerique", "other", "clc:titre", "O"), "someone");
		create("/clade/esp1", "NoticeBib", "notice", "clc:titre", "N");

		// Administrator sees every folder and document created above.
		assertEquals("1/6", count("Administrator", null));
		// A user holding mention M1 for portal P1 plus the local Read on one document sees 4 of
		// the 6.
		assertEquals("1/4", count("jdoe", "P1:M1,P2:M9"));
		// Membership in P1_USERS, the group of the space's portal P1, gives the same view as
		// Administrator.
		assertEquals("1/6", count("pat", null, "P1_USERS"));
		// A mention held only for portal P2, not for the space's portal P1, leaves 2 documents.
		assertEquals("1/2", count("eve", "P2:M1"));
		create("/clade/esp1/dos1", "DocNumerique", "own", "clc:titre", "E", "clc:mentions", "M7");
		// One more document carrying a mention this user does not hold raises the count from 2 to
		// 3.
		assertEquals("1/3", count("eve", "P2:M1"));
	}

	@Test
	public void theFirstEntryNamingTheUserDecidesAlsoWithoutAProfile() throws Exception {
		createSpace();
		create("/clade/esp1/dos1", "DocNumerique", "open", "clc:titre", "O");
		DocumentModel denied = create("/clade/esp1/dos1", "DocNumerique", "denied", "clc:titre", "D");
		ACP acp = denied.getACP();
		// The false flag makes this ACE a deny of Read for that one user.
		acp.getOrCreateACL(ACL.LOCAL_ACL).add(new ACE("eve", "Read", false));
		denied.setACP(acp, true);
		// A user with no mentions still counts both documents.
		assertEquals("1/2", count("pat", null));
		// The denied user loses exactly that one document.
		assertEquals("1/1", count("eve", null));
		// This user is never registered through loginAs, and the session is not reopened here; run
		// opens its own session as the current caller anyway. optInt returns 0 for a missing key
		// instead of throwing.
		Framework.loginAsUser("ghost");
		JSONObject json = runJson(GetNbDocs.ID, null, "value", "/clade/esp1");
		assertEquals("1/2", json.optInt("count-folder") + "/" + json.optInt("count-doc"));
	}

	@Test
	public void refusesAUserWithoutReadProperties() throws Exception {
		createSpace();
		// esp1 itself becomes readable by one user only, so the user logged in next cannot read
		// the path given to the operation.
		restrict(get("/clade/esp1"), "jdoe");
		loginAs("eve", null);
		assertError(runJson(GetNbDocs.ID, null, "value", "/clade/esp1"), "n'a pas les droits de lecture");
	}
}
