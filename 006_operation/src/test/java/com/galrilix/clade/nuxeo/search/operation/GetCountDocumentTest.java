/*
 * Tests GetCountDocument over the SearchTestCase tree. SIMPLE, ADVANCED and NXQL queries are
 * rewritten with the parent, type, portal, order and limit options, then filtered by what the
 * caller may see. The operation answers a JSON count or a message. Counts are taken as
 * Administrator first, then as users logged in with given groups.
 */
package com.galrilix.clade.nuxeo.search.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACL;
import org.nuxeo.ecm.core.api.security.ACP;

public class GetCountDocumentTest extends SearchTestCase {

	/**
	 * Runs the operation with name-value parameter pairs and reads the count field.
	 */
	private long count(Object... params) throws Exception {
		return runJson(GetCountDocument.ID, null, params).getLong("count");
	}

	@Test
	public void countsTheDocumentsAFullTextQuerySelects() throws Exception {
		// Four titles hold rapport: pub, sub, men and own.
		assertEquals(4, count("query", "rapport", "queryType", "SIMPLE"));
	}

	@Test
	public void adaptsAdvancedAndNxqlQueriesWithParentTypePortalsOrderAndLimit() throws Exception {
		// Each SAUF removes matches: of the four rapport titles, Rapport public, Rapport mention
		// and Rapport P2 drop out, leaving Rapport annexe.
		assertEquals(1, count("queryType", "ADVANCED", "query", "clc:titre ILIKE 'rapport%' SAUF clc:titre = 'Rapport public'"
				+ " SAUF clc:titre LIKE '%mention' SAUF clc:titre ILIKE '%p2'"));
		String query = "SELECT * FROM DocNumerique, Dossier";
		// Under esp1 the matches are pub, res, dos and sub; with directParent, sub drops out; and
		// only dos is a Dossier.
		assertEquals(4, count("queryType", "NXQL", "query", query, "parent", "/clade/esp1"));
		assertEquals(3, count("queryType", "NXQL", "query", query, "parent", "/clade/esp1", "directParent", true));
		assertEquals(1, count("queryType", "NXQL", "query", query, "parent", "/clade/esp1", "type", Arrays.asList("Dossier")));
		// The parent path contains a quote and must still match, so the operation has to escape
		// it; only sous lies below it.
		create("/clade/esp1/dos", "Dossier", "d'archives");
		create("/clade/esp1/dos/d'archives", "Dossier", "sous");
		assertEquals(1, count("queryType", "NXQL", "query", query, "parent", "/clade/esp1/dos/d'archives"));
		// Portal P2 keeps men and own; the order option does not change the count.
		assertEquals(2, count("queryType", "NXQL", "query", query, "portails", Arrays.asList("P2"), "order", "dc:title DESC"));
		// The limit arrives as a string and caps the count at 2.
		assertEquals(2, count("queryType", "NXQL", "query", query, "limit", "2"));
	}

	@Test
	public void keepsWhatVisibilityMentionPortalGroupOrAceLetTheCallerSee() throws Exception {
		// Anne's groups let her see all five DocNumerique; bob, with no group, sees only the two
		// Public ones, pub and sub.
		loginAs("anne", "P9:M1", "P1_USERS", "G_LECT");
		assertEquals(5, count("query", "SELECT * FROM DocNumerique", "queryType", "NXQL"));
		loginAs("bob", null);
		assertEquals(2, count("query", "SELECT * FROM DocNumerique", "queryType", "NXQL"));
	}

	@Test
	public void theFirstEntryNamingTheCallerDecides() throws Exception {
		create("/clade/esp1", "DocNumerique", "open", "clc:titre", "Ouvert");
		DocumentModel denied = create("/clade/esp1", "DocNumerique", "denied", "clc:titre", "Refuse");
		ACP acp = denied.getACP();
		// A local deny entry for bob on denied.
		acp.getOrCreateACL(ACL.LOCAL_ACL).add(new ACE("bob", "Read", false));
		denied.setACP(acp, true);
		loginAs("bob", null);
		// Bob sees pub, sub and only one of the two new documents, because the deny entry hides
		// denied.
		assertEquals(3, count("query", "SELECT * FROM DocNumerique", "queryType", "NXQL"));
	}

	@Test
	public void keepsTheCallersConditionInsideItsParentheses() throws Exception {
		loginAs("bob", null);
		// The caller's parentheses and the literal 'x)' survive the rewrite, so bob still gets pub
		// and sub.
		assertEquals(2, count("queryType", "NXQL", "query", "SELECT * FROM DocNumerique WHERE (clc:titre LIKE 'Rapport%') AND clc:titre != 'x)'"));
		// A condition that would close the wrapping parenthesis early is refused as an invalid
		// query.
		assertTrue(runJson(GetCountDocument.ID, null, "queryType", "NXQL", "query", "SELECT * FROM DocNumerique WHERE ecm:isProxy = 0) OR (ecm:isProxy = 0")
				.getString("message").startsWith("La requête n'est pas valide"));
	}

	@Test
	public void answersAnErrorForANonNumericLimitOrAnInvalidQuery() throws Exception {
		assertEquals("La limite doit être de type numérique : dix",
				runJson(GetCountDocument.ID, null, "query", "rapport", "queryType", "SIMPLE", "limit", "dix").getString("message"));
		// The message shows the rewritten query, including a WHERE that the operation appended.
		assertTrue(runJson(GetCountDocument.ID, null, "query", "SELECT * FROM Nope", "queryType", "NXQL")
				.getString("message").startsWith("La requête n'est pas valide : SELECT * FROM Nope WHERE"));
	}
}
