/*
 * Checks the index JSON written by the JsonESDocumentWriter service. tree builds a space, a
 * document, a folder inside the space, and a document outside any EspaceCapi, each with local Read
 * grants. index runs the writer on a fresh generator into a string, and the tests search that
 * string for field fragments.
 */
package com.galrilix.clade.nuxeo.elasticsearch.writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.junit.Before;
import org.junit.Test;
import org.nuxeo.ecm.automation.jaxrs.io.documents.JsonESDocumentWriter;
import org.nuxeo.runtime.api.Framework;

import com.galrilix.clade.nuxeo.test.CladeTestCase;

public class CladeJsonESWriterTest extends CladeTestCase {

	@Before
	public void tree() {
		create("/", "Domain", "clade");
		// The space is readable by group P1_USERS and by one user; both grants sit on the space's
		// local ACL.
		grant(create("/clade", "EspaceCapi", "esp", "dos:titre", "Espace P1", "clb:portail", "P1"), "Read", "P1_USERS", "jean@x.fr");
		// The document already stores G_OLD in clc:grps, has an empty keyword array, and stores a
		// cln:espace value. Its grants mix a group, a user, Everyone and P1_ADMINISTRATORS.
		grant(create("/clade/esp", "DocNumerique", "doc", "clc:titre", "Rapport", "clc:grps", new String[] { "G_OLD" },
				"clc:motscles", new String[0], "cln:espace", "stocke"), "Read", "G_LECT", "paul@x.fr", "Everyone", "P1_ADMINISTRATORS");
		grant(create("/clade/esp", "Dossier", "dos", "dos:titre", "Dossier"), "Read", "G_DOS", "X_ESPACE_MANAGERS");
		// A folder directly under the Domain, so doc2 below it has no EspaceCapi above.
		create("/clade", "Dossier", "hors");
		create("/clade/hors", "DocNumerique", "doc2", "cln:espace", "stocke", "clc:grps", new String[] { "G_SEUL" });
	}

	private String index(String path) throws Exception {
		StringWriter json = new StringWriter();
		JsonGenerator jg = new JsonFactory().createJsonGenerator(json);
		Framework.getService(JsonESDocumentWriter.class).writeESDocument(jg, get(path), null, null);
		return json.toString();
	}

	@Test
	public void writesTheIndexJsonOfADocNumerique() throws Exception {
		String json = index("/clade/esp/doc");
		// clc:grps merges the granted G_LECT with the stored G_OLD but leaves out Everyone and
		// P1_ADMINISTRATORS. clc:users lists the document's user before the space's user.
		// cln:espace takes the space title.
		for (String field : new String[] { "\"clc:titre\":\"Rapport\"", "\"uid:major_version\":0", "\"cln:espace\":\"Espace P1\"",
				"\"clc:grps\":[\"G_LECT\",\"G_OLD\"]", "\"clc:users\":[\"paul@x.fr\",\"jean@x.fr\"]" }) {
			assertTrue(field + " in " + json, json.contains(field));
		}
		// clc:grps appears once: the merged value replaces the stored field instead of being added
		// beside it.
		assertEquals(json, json.indexOf("\"clc:grps\""), json.lastIndexOf("\"clc:grps\""));
		// An empty array and an unset property are both left out of the JSON.
		assertFalse(json, json.contains("clc:motscles") || json.contains("clc:complement"));
	}

	@Test
	public void mergesFolderAclsIntoDosAndKeepsTheStoredEspaceOutsideAnEspaceCapi() throws Exception {
		String json = index("/clade/esp/dos");
		// A Dossier gets its own dos:grps and dos:users. X_ESPACE_MANAGERS is dropped, and the
		// user comes from the space's grant.
		assertTrue(json, json.contains("\"dos:grps\":[\"G_DOS\"]") && json.contains("\"dos:users\":[\"jean@x.fr\"]"));
		String stored = index("/clade/hors/doc2");
		// Outside an EspaceCapi, the stored cln:espace is kept and clc:grps holds only the stored
		// group.
		assertTrue(stored, stored.contains("\"cln:espace\":\"stocke\"") && stored.contains("\"clc:grps\":[\"G_SEUL\"]"));
	}
}
