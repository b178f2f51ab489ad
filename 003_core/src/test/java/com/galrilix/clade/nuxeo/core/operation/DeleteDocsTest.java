/*
 * Checks the DeleteDocs and DeleteQuery operations. Most tests build one source document with two
 * proxies, run the operation through runJson, and then ask the session which refs still exist. The
 * cases are removal with proxies, list entries already taken by an earlier entry, the hardRemove
 * switch on a proxy, refusal on an empty list or a missing right, and removal by query.
 */
package com.galrilix.clade.nuxeo.core.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;

import com.galrilix.clade.nuxeo.test.CladeTestCase;

public class DeleteDocsTest extends CladeTestCase {

	/**
	 * The source document, stored in dos1; both proxies point at it.
	 */
	private DocumentModel doc;

	/**
	 * Proxy of doc placed in the folder dos2.
	 */
	private DocumentModel proxy1;

	/**
	 * Proxy of doc placed directly in the space esp1, so the three refs live in three different
	 * containers.
	 */
	private DocumentModel proxy2;

	/**
	 * Needs createSpace first for /clade/esp1/dos1, then adds dos2 beside dos1 to hold the first
	 * proxy.
	 */
	private void createDocAndProxies() {
		createSpace();
		create("/clade/esp1", "Dossier", "dos2", "dos:titre", "Dossier 2");
		doc = create("/clade/esp1/dos1", "DocNumerique", "doc", "clc:titre", "Un");
		proxy1 = session.createProxy(doc.getRef(), get("/clade/esp1/dos2").getRef());
		proxy2 = session.createProxy(doc.getRef(), get("/clade/esp1").getRef());
	}

	@Test
	public void removesADocumentAndItsProxies() throws Exception {
		createDocAndProxies();
		// The count is 1 because one id was listed. The asserts that follow show that removing the
		// source also took both proxies.
		assertEquals(1, runJson(DeleteDocs.ID, null, "docs", Arrays.asList(doc.getId())).getInt("count"));
		assertFalse(session.exists(doc.getRef()));
		assertFalse(session.exists(proxy1.getRef()));
		assertFalse(session.exists(proxy2.getRef()));
	}

	@Test
	public void skipsWhatAnEarlierRemovalOfTheListRemoved() throws Exception {
		createDocAndProxies();
		// The count equals the list length, 3, and there is no error, even though proxy2 was
		// already gone with doc when its turn came.
		assertEquals(3, runJson(DeleteDocs.ID, null, "docs", Arrays.asList(proxy1.getId(), doc.getId(), proxy2.getId())).getInt("count"));
		assertFalse(session.exists(doc.getRef()));
		assertFalse(session.exists(proxy2.getRef()));
	}

	@Test
	public void removesAProxyLinkOrItsSource() throws Exception {
		createDocAndProxies();
		// With hardRemove false, only the listed proxy goes: the source and the other proxy stay.
		runJson(DeleteDocs.ID, null, "docs", Arrays.asList(proxy1.getId()), "hardRemove", false);
		assertFalse(session.exists(proxy1.getRef()));
		assertTrue(session.exists(doc.getRef()));
		assertTrue(session.exists(proxy2.getRef()));
		// With hardRemove true, removing a proxy removes its source, and the source's other links
		// go with it.
		runJson(DeleteDocs.ID, null, "docs", Arrays.asList(proxy2.getId()), "hardRemove", true);
		assertFalse(session.exists(doc.getRef()));
		assertFalse(session.exists(proxy2.getRef()));
	}

	@Test
	public void refusesAnEmptyListOrAUserWithoutRemove() throws Exception {
		createDocAndProxies();
		// A document on which the second user is granted ReadWrite locally, used to mix an allowed
		// entry into a refused list.
		DocumentModel own = create("/clade/esp1/dos1", "DocNumerique", "own", "clc:titre", "A bob");
		grant(own, "ReadWrite", "bob");
		// Still running as the first caller, so only the empty list can cause this refusal.
		assertError(runJson(DeleteDocs.ID, null, "docs", Arrays.asList()), "la liste des documents est vide");
		loginAs("bob", null);
		assertError(runJson(DeleteDocs.ID, null, "docs", Arrays.asList(doc.getId())), "n'a pas les droits de supprimer");
		assertTrue(session.exists(doc.getRef()));
		// Nothing is removed when one document of the list may not be
		assertError(runJson(DeleteDocs.ID, null, "docs", Arrays.asList(own.getId(), doc.getId())), "n'a pas les droits de supprimer");
		// own stands first in the list, so its survival shows the refusal came before any removal.
		assertTrue(session.exists(own.getRef()));
	}

	@Test
	public void deleteQueryRemovesWhatTheQuerySelects() throws Exception {
		createSpace();
		DocumentModel a = create("/clade/esp1/dos1", "DocNumerique", "a", "clc:titre", "A", "clc:type", "Brouillon");
		DocumentModel b = create("/clade/esp1/dos1", "DocNumerique", "b", "clc:titre", "B", "clc:type", "Rapport");
		// DeleteQuery answers a raw JSON blob rather than a count, so it is read with run and
		// compared as a string; only the Brouillon document matched.
		assertEquals("{\"return\":\"OK\"}", ((Blob) run(DeleteQuery.ID, null, "query", "SELECT * FROM DocNumerique WHERE clc:type = 'Brouillon'")).getString());
		assertFalse(session.exists(a.getRef()));
		assertTrue(session.exists(b.getRef()));
		// A query cut off after WHERE cannot run, and the failure comes back as the error JSON.
		assertError(runJson(DeleteQuery.ID, null, "query", "SELECT * FROM DocNumerique WHERE"), "Erreur lors de la suppression");
	}
}
