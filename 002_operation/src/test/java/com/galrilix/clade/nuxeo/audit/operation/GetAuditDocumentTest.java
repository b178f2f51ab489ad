/*
 * Checks GetAuditDocument, which returns a document's audit entries by document id. Without
 * "logs", each entry carries default fields such as eventId, docUUID, path and repositoryId. The
 * "logs" map restricts each entry to its keys. A user who cannot read the document gets an error.
 */
package com.galrilix.clade.nuxeo.audit.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.nuxeo.ecm.core.api.DocumentModel;

import com.galrilix.clade.nuxeo.test.CladeTestCase;

public class GetAuditDocumentTest extends CladeTestCase {

	@Test
	public void answersTheDocumentEventsWithTheAskedFields() throws Exception {
		createSpace();
		DocumentModel doc = create("/clade/esp1/dos1", "DocNumerique", "doc", "clc:titre", "Un");
		// The creation plus this save produce the two events counted below.
		doc.setPropertyValue("clc:titre", "Deux");
		session.saveDocument(doc);

		JSONObject audit = runJson(GetAuditDocument.ID, null, "value", doc.getId());
		assertEquals(2, audit.getInt("count"));
		JSONObject created = audit.getJSONArray("entries").getJSONObject(0);
		assertEquals("documentCreated", created.getString("eventId"));
		assertEquals(doc.getId(), created.getString("docUUID"));
		assertEquals("/clade/esp1/dos1/doc", created.getString("path"));
		assertEquals("default", created.getString("repositoryId"));

		// Only the map's keys matter; the values are empty. Because docUUID is not requested, it
		// is absent from the entries.
		JSONArray entries = runJson(GetAuditDocument.ID, null, "value", doc.getId(), "logs", map("eventId", "", "principaleName", "")).getJSONArray("entries");
		assertEquals("documentModified", entries.getJSONObject(1).getString("eventId"));
		assertEquals("Administrator", entries.getJSONObject(1).getString("principaleName"));
		assertFalse(entries.getJSONObject(1).has("docUUID"));
	}

	@Test
	public void refusesAUserWithoutReadProperties() throws Exception {
		createSpace();
		DocumentModel doc = create("/clade/esp1/dos1", "DocNumerique", "doc", "clc:titre", "Un");
		// Blocking inheritance leaves eve, who is given no rights, unable to read the document, so
		// the operation must refuse her.
		blockInheritance(doc);
		loginAs("eve", null);
		assertError(runJson(GetAuditDocument.ID, null, "value", doc.getId()), "ne peut pas consulter la liste d'audit");
	}
}
