/*
 * Checks AutocompleteMetadata, which returns the distinct values of one metadata that match a
 * given text. It is case-sensitive by default, and can be made case-insensitive, limited to a
 * document type, or capped by "max". The metaname is checked before use.
 */
package com.galrilix.clade.nuxeo.core.operation;

import static org.junit.Assert.assertEquals;

import net.sf.json.JSONObject;

import org.junit.Test;

import com.galrilix.clade.nuxeo.test.CladeTestCase;

public class AutocompleteMetadataTest extends CladeTestCase {

	@Test
	public void answersTheValuesThatMatch() throws Exception {
		createSpace();
		create("/clade/esp1/dos1", "DocNumerique", "a", "clc:titre", "Rapport annuel");
		create("/clade/esp1/dos1", "DocNumerique", "b", "clc:titre", "rapport mensuel");
		create("/clade/esp1/dos1", "DocNumerique", "c", "clc:titre", "Compte rendu");
		create("/clade/esp1", "NoticeBib", "n", "clc:titre", "Rapport de notice");

		// Case-sensitive by default, so "rapport mensuel" and "Compte rendu" are left out. Two
		// values remain, across both document types.
		JSONObject like = runJson(AutocompleteMetadata.ID, null, "metaname", "clc:titre", "value", "Rapport");
		assertEquals("[\"Rapport annuel\",\"Rapport de notice\"]", like.getJSONArray("entries").toString());
		// Case-insensitive matching adds "rapport mensuel", giving 3.
		assertEquals(3, runJson(AutocompleteMetadata.ID, null, "metaname", "clc:titre", "value", "rapport", "casesensitive", false).getInt("count"));
		assertEquals("[\"Rapport de notice\"]", runJson(AutocompleteMetadata.ID, null, "metaname", "clc:titre", "value", "rapport",
				"casesensitive", false, "type", "NoticeBib").getJSONArray("entries").toString());
		// Two values start with "R", and max 1 caps the answer to one.
		assertEquals(1, runJson(AutocompleteMetadata.ID, null, "metaname", "clc:titre", "value", "R", "max", 1).getInt("count"));
	}

	@Test
	public void refusesAnInvalidMetadataName() throws Exception {
		// A name holding query syntax is refused as invalid before any query runs.
		assertError(runJson(AutocompleteMetadata.ID, null, "metaname", "clc:titre = 'x' OR 1", "value", "x"), "Nom de métadonnée invalide");
		// A well-formed but unknown property passes the name check and fails later with a generic
		// error.
		assertError(runJson(AutocompleteMetadata.ID, null, "metaname", "clc:inconnue", "value", "x"), "Erreur inconnue");
	}
}
