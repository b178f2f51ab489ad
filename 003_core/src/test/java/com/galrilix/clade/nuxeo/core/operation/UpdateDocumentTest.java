/*
 * Checks UpdateDocument. It sets properties from a metadatas map, stores the input blobs as the
 * document's files, and checks in a MINOR or MAJOR version given by version, returning the
 * document as an entry. The second test makes sure each refused call leaves the title unchanged.
 */
package com.galrilix.clade.nuxeo.core.operation;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.Test;
import org.nuxeo.ecm.automation.core.util.BlobList;
import org.nuxeo.ecm.core.api.DocumentModel;

import com.galrilix.clade.nuxeo.test.CladeTestCase;

public class UpdateDocumentTest extends CladeTestCase {

	private static final String DOC = "/clade/esp1/dos1/doc";

	@Test
	public void updatesMetadataFilesAndVersions() throws Exception {
		createSpace();
		create("/clade/esp1/dos1", "DocNumerique", "doc", "clc:titre", "Un");
		// MINOR on a new document yields 0.1. The string "a, b" becomes the list a, b, split on
		// the comma with the space dropped.
		JSONObject minor = runJson(UpdateDocument.ID, null, "value", DOC, "metadatas", map("clc:motscles", "a, b"), "version", "MINOR");
		assertEquals("0.1", minor.getJSONObject("entry").getString("version"));
		assertEquals("[\"a\",\"b\"]", minor.getJSONObject("entry").getJSONArray("clc:motscles").toString());
		BlobList blobs = new BlobList();
		blobs.add(blob("main.txt", "principal"));
		blobs.add(blob("annexe.txt", "annexe"));
		// Lower-case major is accepted and moves 0.1 to 1.0. The first blob becomes the main file
		// and the second an associated file.
		JSONObject major = runJson(UpdateDocument.ID, blobs, "value", DOC, "version", "major");
		assertEquals("1.0", major.getJSONObject("entry").getString("version"));
		DocumentModel doc = get(DOC);
		assertEquals("main.txt", ((Map<?, ?>) doc.getPropertyValue("clc:fichierprinc")).get("nom"));
		assertEquals("annexe.txt", ((List<Map<?, ?>>) doc.getPropertyValue("clc:fichiersassoc")).get(0).get("nom"));
		// MINOR after 1.0 gives 1.1.
		assertEquals("1.1", runJson(UpdateDocument.ID, null, "value", DOC, "metadatas", map("clc:titre", "Deux"), "version", "MINOR")
				.getJSONObject("entry").getString("version"));
		assertEquals("Deux", get(DOC).getTitle());
	}

	@Test
	public void refusesNothingToUpdateABadVersionOrABadValue() throws Exception {
		createSpace();
		create("/clade/esp1/dos1", "DocNumerique", "doc", "clc:titre", "Un");
		// With neither metadata nor blobs there is nothing to update.
		assertError(runJson(UpdateDocument.ID, null, "value", DOC), "Il faut insérer des métadonnées");
		// BETA is neither MINOR nor MAJOR, so the title X is not stored either.
		assertError(runJson(UpdateDocument.ID, null, "value", DOC, "metadatas", map("clc:titre", "X"), "version", "BETA"),
				"n'est pas valide");
		// A word where clc:parution expects a date fails the metadata update.
		assertError(runJson(UpdateDocument.ID, null, "value", DOC, "metadatas", map("clc:parution", "hier")),
				"Erreur de mise à jour des métadonnées");
		assertEquals("Un", get(DOC).getTitle());
	}
}
