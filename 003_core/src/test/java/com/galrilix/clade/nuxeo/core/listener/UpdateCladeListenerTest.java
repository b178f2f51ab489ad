/*
 * Checks the update listener that fills derived metadata when a document is created or saved. The
 * title is copied from clc:titre or dos:titre, and the portal comes from the enclosing space. The
 * author and contributors come from the current user, the dates from Dublin Core, and cln:nxuid
 * and cln:nxchemin from the document's id and path.
 */
package com.galrilix.clade.nuxeo.core.listener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.nuxeo.ecm.core.api.DocumentModel;

import com.galrilix.clade.nuxeo.test.CladeTestCase;

public class UpdateCladeListenerTest extends CladeTestCase {

	@Test
	public void copiesCommonDataOnCreateAndUpdate() {
		createSpace();
		DocumentModel doc = create("/clade/esp1/dos1", "DocNumerique", "doc", "clc:titre", "Titre");
		// create returns the document after the listener ran, so derived values can be read at
		// once.
		assertEquals("Titre", doc.getTitle());
		assertEquals("P1", doc.getPropertyValue("clb:portail"));
		assertEquals("Administrator", doc.getPropertyValue("clc:auteurdepot"));
		assertArrayEquals(new String[] { "Administrator" }, (String[]) doc.getPropertyValue("clc:contributeurs"));
		// The deposit date is copied from dc:created, so both must be equal.
		assertEquals(doc.getPropertyValue("dc:created"), doc.getPropertyValue("clc:depot"));
		assertEquals(doc.getId(), doc.getPropertyValue("cln:nxuid"));
		assertEquals("/clade/esp1/dos1/doc", doc.getPropertyValue("cln:nxchemin"));

		doc.setPropertyValue("clc:titre", "Nouveau titre");
		// Reassigned to the saved model; the listener's changes are visible only in what
		// saveDocument returns.
		doc = session.saveDocument(doc);
		assertEquals("Nouveau titre", doc.getTitle());
		assertEquals(doc.getPropertyValue("dc:modified"), doc.getPropertyValue("clc:modif"));
		// After an update, the saving user appears in the clc:auteursdepot array.
		assertArrayEquals(new String[] { "Administrator" }, (String[]) doc.getPropertyValue("clc:auteursdepot"));

		// A NoticeBib directly under the space also gets its title and portal.
		DocumentModel notice = create("/clade/esp1", "NoticeBib", "notice", "clc:titre", "Notice");
		assertEquals("Notice", notice.getTitle());
		assertEquals("P1", notice.getPropertyValue("clb:portail"));
	}

	@Test
	public void copiesDublinCoreIntoFoldersAndOnlyDossiersInheritThePortal() {
		createSpace();
		DocumentModel dossier = get("/clade/esp1/dos1");
		assertEquals("Dossier 1", dossier.getTitle());
		assertEquals("Administrator", dossier.getPropertyValue("dos:auteur"));
		assertEquals(dossier.getPropertyValue("dc:created"), dossier.getPropertyValue("dos:creation"));
		assertEquals("P1", dossier.getPropertyValue("clb:portail"));
		// EspaceBib gets its title from dos:titre but, unlike Dossier, does not inherit the
		// portal, which stays null.
		DocumentModel bib = create("/clade/esp1", "EspaceBib", "bib", "dos:titre", "Bibliotheque");
		assertEquals("Bibliotheque", bib.getTitle());
		assertEquals(null, bib.getPropertyValue("clb:portail"));
	}
}
