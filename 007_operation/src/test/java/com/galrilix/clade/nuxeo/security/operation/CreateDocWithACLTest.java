/*
 * Tests CreateDocWithACL, which creates a document under a parent from given metadata and blobs,
 * sets its local rights and answers JSON. The blobs fill the image, the main file and the
 * associated files. A ConfigType matching the type and portal adds genericfacet, and the caller
 * becomes creator with Everything. The last test walks through the checks that make the operation
 * refuse, ending with a caller who lacks write rights.
 */
package com.galrilix.clade.nuxeo.security.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.nuxeo.ecm.automation.core.util.BlobList;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.security.ACE;

import com.galrilix.clade.nuxeo.test.CladeTestCase;

public class CreateDocWithACLTest extends CladeTestCase {

	@Test
	public void createsTheDocumentWithItsFilesAndRights() throws Exception {
		createSpace();
		create("/", "Configuration", "Configuration");
		// Config for type Rapport on portal P1, so a DocNumerique with clc:type Rapport under a P1
		// space gets genericfacet.
		create("/Configuration", "ConfigType", "P1-Rapport", "cft:type", "Rapport", "cft:portal", "P1");
		grant(get("/clade/esp1"), "ReadWrite", "P1_USERS");
		// jdoe gets ReadWrite on the space through P1_USERS.
		loginAs("jdoe", null, "P1_USERS");
		BlobList blobs = new BlobList();
		// img.png ends up as the image, main.txt as the main file, and a.txt and b.txt as
		// associated files.
		blobs.addAll(Arrays.asList(blob("img.png", "image"), blob("main.txt", "principal"), blob("a.txt", "a"), blob("b.txt", "b")));
		runJson(CreateDocWithACL.ID, blobs, "value", "/clade/esp1/dos1", "type", "DocNumerique", "name", "doc", "altImage", "Image",
				"metadatas", map("clc:titre", "Un", "clc:type", "Rapport", "dc:creator", "someone"), "libelles", map("main.txt", "Principal"),
				"newAcls", map("bob", "Read"), "block", true);

		DocumentModel doc = get("/clade/esp1/dos1/doc");
		assertEquals("Un", doc.getTitle());
		// The caller is the creator, overriding the dc:creator given in metadatas.
		assertEquals("jdoe", doc.getPropertyValue("dc:creator"));
		assertTrue(doc.hasFacet("genericfacet"));
		assertEquals("img.png", ((Map<?, ?>) doc.getPropertyValue("clc:image")).get("nom"));
		assertEquals("Image", doc.getPropertyValue("clc:altImage"));
		// The libelle comes from the libelles map, keyed by file name.
		assertEquals("Principal", ((Map<?, ?>) doc.getPropertyValue("clc:fichierprinc")).get("libelle"));
		assertEquals(2, ((List<?>) doc.getPropertyValue("clc:fichiersassoc")).size());
		// Local ACL in this order: the requested Read for bob, the creator's Everything, then the
		// block that cuts inheritance.
		assertEquals(Arrays.asList(new ACE("bob", "Read", true), new ACE("jdoe", "Everything", true), ACE.BLOCK),
				doc.getACP().getACL("local"));
		// Everything lets jdoe remove the document, although the group gave only ReadWrite.
		assertTrue(session.hasPermission(session.getPrincipal(), doc.getRef(), "Remove"));
	}

	@Test
	public void anEspaceCapiTakesItsImageAndADocumentOfAnotherTypeNoGenericFacet() throws Exception {
		create("/", "Domain", "clade");
		runJson(CreateDocWithACL.ID, blob("cover.png", "couverture"), "value", "/clade", "type", "EspaceCapi", "name", "esp",
				"metadatas", map("dos:titre", "Espace", "clb:portail", "P1"));
		// An EspaceCapi stores its image in esc:image instead of clc:image.
		assertEquals("cover.png", ((Map<?, ?>) get("/clade/esp").getPropertyValue("esc:image")).get("nom"));
		runJson(CreateDocWithACL.ID, null, "value", "/clade/esp", "type", "DocNumerique", "name", "doc", "metadatas",
				map("clc:titre", "Un", "clc:type", "Inconnu"));
		// No ConfigType matches Inconnu, so there is no genericfacet.
		assertFalse(get("/clade/esp/doc").hasFacet("genericfacet"));
	}

	@Test
	public void refusesWhatTheChecksCatch() throws Exception {
		createSpace();
		create("/clade/esp1/dos1", "DocNumerique", "doc", "clc:titre", "Un");
		// A DocNumerique is refused as a parent.
		assertError(runJson(CreateDocWithACL.ID, null, "value", "/clade/esp1/dos1/doc", "type", "DocNumerique", "name", "x",
				"metadatas", map("clc:titre", "X")), "Document parent non conforme");
		assertError(runJson(CreateDocWithACL.ID, null, "value", "/clade/esp1", "type", "DocNumerique", "name", "x"), "Metadatas null");
		// An EspaceCapi needs clb:portail among its metadata.
		assertError(runJson(CreateDocWithACL.ID, null, "value", "/clade", "type", "EspaceCapi", "name", "x", "metadatas",
				map("dos:titre", "X")), "ne possède pas d'indicateur de portail");
		// altImage without an image blob is refused.
		assertError(runJson(CreateDocWithACL.ID, null, "value", "/clade/esp1", "type", "DocNumerique", "name", "x", "altImage", "alt",
				"metadatas", map("clc:titre", "X")), "Aucune image fournie");
		assertError(runJson(CreateDocWithACL.ID, null, "value", "/clade/esp1", "type", "DocNumerique", "name", "x", "metadatas",
				map("clc:inconnue", "X")), "Erreur de métadonnées incompatibles");
		loginAs("eve", null);
		assertError(runJson(CreateDocWithACL.ID, null, "value", "/clade/esp1", "type", "DocNumerique", "name", "x", "metadatas",
				map("clc:titre", "X")), "n'a pas les droits d'écriture");
		// None of the refused calls left a document x under esp1.
		assertFalse(session.exists(new org.nuxeo.ecm.core.api.PathRef("/clade/esp1/x")));
	}
}
