/*
 * Checks CopyDocument and MoveDocument. A copy recreates folders as real documents and puts
 * proxies under them, can skip excluded ids, and gives the copy a local ACL that keeps the
 * source's rights before an inheritance block. A move keeps the document's id. Both refuse bad
 * destinations, including a folder copied into itself or its subfolder.
 */
package com.galrilix.clade.nuxeo.core.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.security.ACE;

import com.galrilix.clade.nuxeo.test.CladeTestCase;

public class CopyMoveDocumentTest extends CladeTestCase {

	/**
	 * Children are ordered by ecm:name so tests can index them: doc1, notice, sub (doc2 is
	 * excluded from the copy).
	 */
	private DocumentModelList children(String path) {
		return session.query("SELECT * FROM Document WHERE ecm:parentId = '" + get(path).getId() + "' ORDER BY ecm:name");
	}

	@Test
	public void copiesATreeAsFoldersAndProxies() throws Exception {
		createSpace();
		create("/clade", "EspaceCapi", "esp2", "dos:titre", "Espace 2", "clb:portail", "P2");
		DocumentModel doc1 = create("/clade/esp1/dos1", "DocNumerique", "doc1", "clc:titre", "Un");
		DocumentModel doc2 = create("/clade/esp1/dos1", "DocNumerique", "doc2", "clc:titre", "Deux");
		create("/clade/esp1/dos1", "Dossier", "sub", "dos:titre", "Sous dossier");
		create("/clade/esp1/dos1/sub", "DocNumerique", "doc3", "clc:titre", "Trois");
		DocumentModel notice = create("/clade/esp1/dos1", "NoticeBib", "notice", "clc:titre", "Notice");
		create("/clade/esp1/dos1/notice", "ExplBib", "expl", "clx:vk", "700");
		// A right granted on the source folder, which must survive on the copy.
		grant(get("/clade/esp1/dos1"), "ReadWrite", "P1_USERS");

		JSONObject copy = runJson(CopyDocument.ID, null, "value", "/clade/esp1/dos1", "destination", "/clade/esp2", "excludes",
				Arrays.asList(doc2.getId()));
		assertEquals("/clade/esp2/dos1", copy.getJSONObject("entry").getString("path"));
		// The copied root folder is a real document, not a proxy.
		assertFalse(copy.getJSONObject("entry").getBoolean("isProxy"));
		DocumentModelList copied = children("/clade/esp2/dos1");
		// Three children: doc1, notice and sub, since doc2 was excluded by id.
		assertEquals(3, copied.size());
		// Copies refer back to their originals through getSourceId.
		assertEquals(doc1.getId(), copied.get(0).getSourceId());
		assertEquals(notice.getId(), copied.get(1).getSourceId());
		// Documents under a copied container, such as the ExplBib under the notice, become
		// proxies.
		assertTrue(children("/clade/esp2/dos1/notice").get(0).isProxy());
		// The subfolder is copied as a real folder, and its document in turn as a proxy.
		assertFalse(copied.get(2).isProxy());
		assertTrue(children("/clade/esp2/dos1/sub").get(0).isProxy());

		List<ACE> local = get("/clade/esp2/dos1").getACP().getACL("local");
		assertTrue(local.contains(ACE.BLOCK));
		// The copied grant sits before the BLOCK entry, so it stays effective despite the block.
		assertTrue(local.indexOf(new ACE("P1_USERS", "ReadWrite", true)) < local.indexOf(ACE.BLOCK));
		// No inherited rights remain on the copy.
		assertTrue(get("/clade/esp2/dos1").getACP().getACL("inherited").isEmpty());
	}

	@Test
	public void movesADocument() throws Exception {
		createSpace();
		create("/clade/esp1", "Dossier", "dos2", "dos:titre", "Dossier 2");
		DocumentModel doc = create("/clade/esp1/dos1", "DocNumerique", "doc", "clc:titre", "Un");
		JSONObject moved = runJson(MoveDocument.ID, null, "value", "/clade/esp1/dos1/doc", "destination", "/clade/esp1/dos2");
		assertEquals("/clade/esp1/dos2/doc", moved.getJSONObject("entry").getString("path"));
		// A move keeps the same document id at the new path.
		assertEquals(doc.getId(), get("/clade/esp1/dos2/doc").getId());
		assertTrue(children("/clade/esp1/dos1").isEmpty());
	}

	@Test
	public void refusesAWrongDestination() throws Exception {
		createSpace();
		create("/clade/esp1/dos1", "DocNumerique", "doc", "clc:titre", "Un");
		// A document cannot be a copy destination.
		assertError(runJson(CopyDocument.ID, null, "value", "/clade/esp1/dos1", "destination", "/clade/esp1/dos1/doc"),
				"doit être de type conteneur");
		// Moving to the current parent is refused.
		assertError(runJson(MoveDocument.ID, null, "value", "/clade/esp1/dos1/doc", "destination", "/clade/esp1/dos1"),
				"ne doit pas etre le parent");
		// Exclusions need a container source, even when the exclusion list is empty.
		assertError(runJson(CopyDocument.ID, null, "value", "/clade/esp1/dos1/doc", "destination", "/clade/esp1", "excludes",
				Arrays.asList()), "doit être de type conteneur en cas d'exclusions");
		DocumentModel notice = create("/clade/esp1/dos1", "NoticeBib", "notice", "clc:titre", "Notice");
		// A source that is itself in the exclusion list is refused.
		assertError(runJson(CopyDocument.ID, null, "value", "/clade/esp1/dos1/notice", "destination", "/clade/esp1", "excludes",
				Arrays.asList(notice.getId())), "fait partie des documents exclus");
	}

	/** Without the check, the copy finds its own duplicate among the children, endlessly. */
	@Test(timeout = 30000)
	public void refusesToCopyAFolderIntoItselfOrItsSubfolder() throws Exception {
		createSpace();
		create("/clade/esp1/dos1", "Dossier", "sub", "dos:titre", "Sous dossier");
		assertError(runJson(CopyDocument.ID, null, "value", "/clade/esp1/dos1", "destination", "/clade/esp1/dos1"), "ne doit pas etre la source");
		assertError(runJson(CopyDocument.ID, null, "value", "/clade/esp1/dos1", "destination", "/clade/esp1/dos1/sub"), "ne doit pas etre la source");
		// dos1 still holds only sub, so neither refused copy left anything behind.
		assertEquals(1, children("/clade/esp1/dos1").size());
	}
}
