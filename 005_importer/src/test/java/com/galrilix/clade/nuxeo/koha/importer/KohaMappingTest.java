/*
 * Tests the two operations that edit the single mapping document /Configuration/MappingKoha.
 * AddKohaMapping appends a url, library and portal entry to mko:mapping, and RemoveKohaMapping
 * deletes the entries of a portal. Both answer the document as JSON, or an error when a value is
 * missing or the portal has no entry.
 */
package com.galrilix.clade.nuxeo.koha.importer;

import static org.junit.Assert.assertEquals;

import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;

import com.galrilix.clade.nuxeo.koha.importer.operation.AddKohaMapping;
import com.galrilix.clade.nuxeo.koha.importer.operation.RemoveKohaMapping;

public class KohaMappingTest extends KohaTestCase {

	private static final String URL = "http://koha.example.org";

	@Test
	public void addsEachUrlAndPortalOnceAndRemovesAPortal() throws Exception {
		runJson(AddKohaMapping.ID, null, "url", URL, "bib", "BIB1", "portail", "P1");
		// Same URL and portal with another library adds nothing, so the list stays at one entry.
		JSONObject doc = runJson(AddKohaMapping.ID, null, "url", URL, "bib", "OTHER", "portail", "P1");
		assertEquals("/Configuration/MappingKoha", doc.getJSONObject("entry").getString("path"));
		assertEquals(1, doc.getJSONObject("entry").getJSONArray("mko:mapping").size());
		runJson(AddKohaMapping.ID, null, "url", URL, "bib", "BIB2", "portail", "P2");
		runJson(AddKohaMapping.ID, null, "url", "http://autre", "bib", "BIB3", "portail", "P1");
		// Three entries exist here; removing P1 drops both of its entries, across two URLs, and
		// keeps the P2 entry.
		doc = runJson(RemoveKohaMapping.ID, null, "portail", "P1");
		JSONArray left = doc.getJSONObject("entry").getJSONArray("mko:mapping");
		assertEquals(1, left.size());
		assertEquals("P2", left.getJSONObject(0).getString("portail"));
	}

	@Test
	public void refusesAMissingUrlOrPortalAndAPortalWithoutMapping() throws Exception {
		assertError(runJson(AddKohaMapping.ID, null, "bib", "BIB1", "portail", "P1"), "ne sont pas valorisés");
		assertError(runJson(AddKohaMapping.ID, null, "url", URL, "bib", "BIB1"), "ne sont pas valorisés");
		runJson(AddKohaMapping.ID, null, "url", URL, "bib", "BIB1", "portail", "P1");
		// Removing a portal with no entry answers an error and leaves the list unchanged.
		assertError(runJson(RemoveKohaMapping.ID, null, "portail", "P2"), "portail : P2 car ce dernier n'existe pas");
		assertEquals(1, ((List<?>) get("/Configuration/MappingKoha").getPropertyValue("mko:mapping")).size());
	}
}
