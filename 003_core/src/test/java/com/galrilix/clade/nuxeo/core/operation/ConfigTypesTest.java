/*
 * Checks the generic type configuration operations. AddNewType creates a document under
 * /Configuration named portal-type, with a mapping of "name|datatype" entries. GetGenericType
 * lists them, optionally filtered by portal or type. ModifyType changes the type or the mapping of
 * an existing entry, and RemoveType deletes an entry by type and portal.
 */
package com.galrilix.clade.nuxeo.core.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.junit.Test;
import org.nuxeo.ecm.core.api.DocumentModel;

import com.galrilix.clade.nuxeo.test.CladeTestCase;

public class ConfigTypesTest extends CladeTestCase {

	/**
	 * Builds a mapping list from the "name|datatype" strings given.
	 */
	private JSONObject add(String type, String portal, String... mapping) throws Exception {
		return runJson(AddNewType.ID, null, "type", type, "portal", portal, "mapping", Arrays.asList(mapping));
	}

	@Test
	public void addsListsModifiesAndRemovesGenericTypes() throws Exception {
		// These operations report success under the upper-case key "MESSAGE".
		assertTrue(add("Rapport", "P1", "clg:metagen1|String").getString("MESSAGE").contains("ajouté"));
		add("Note", "P1", "clg:metagen1|Numeric");
		// Same type on another portal: allowed, because uniqueness is per portal and type.
		add("Rapport", "P2", "clg:metagen2|Date");

		JSONArray all = runJson(GetGenericType.ID, null).getJSONArray("entries");
		assertEquals(3, all.size());
		// The expected order is by portal, then type: P1 Note, P1 Rapport, P2 Rapport.
		assertEquals("P1 Note", all.getJSONObject(0).getString("cft:portal") + " " + all.getJSONObject(0).getString("cft:type"));
		assertEquals("P2", all.getJSONObject(2).getString("cft:portal"));
		assertEquals(2, runJson(GetGenericType.ID, null, "portal", "P1").getInt("count"));
		// The type filter spans portals, so it finds both Rapport entries.
		assertEquals(2, runJson(GetGenericType.ID, null, "typeName", "Rapport").getInt("count"));

		// The document keeps its path /Configuration/P1-Note, while its cft:type and title follow
		// the new type.
		runJson(ModifyType.ID, null, "value", "/Configuration/P1-Note", "type", "Memo", "mapping", Arrays.asList("clg:metagen3|Date"));
		DocumentModel memo = get("/Configuration/P1-Note");
		assertEquals("Memo", memo.getPropertyValue("cft:type"));
		assertEquals("P1-Memo", memo.getTitle());
		// The mapping is replaced, not merged: only the new entry remains.
		assertArrayEquals(new String[] { "clg:metagen3|Date" }, (String[]) memo.getPropertyValue("cft:mapping"));

		assertTrue(runJson(RemoveType.ID, null, "type", "Rapport", "portal", "P2").getString("MESSAGE").contains("supprimé"));
		assertEquals(2, runJson(GetGenericType.ID, null).getInt("count"));
	}

	@Test
	public void refusesBadMappingsDuplicatesAndUnknownTypes() throws Exception {
		// dc:title is refused as a metadata name, while clg:metagen1 is accepted.
		assertError(add("Rapport", "P1", "dc:title|String"), "noms des métadonnées non valides");
		assertError(add("Rapport", "P1", "clg:metagen1|Blob"), "types de données non valides");
		// A mapping without "|datatype" is reported as an invalid data type.
		assertError(add("Rapport", "P1", "clg:metagen1"), "types de données non valides");
		add("Rapport", "P1", "clg:metagen1|String");
		// Adding the same portal and type twice is refused.
		assertError(add("Rapport", "P1", "clg:metagen1|String"), "existe déja");
		assertError(runJson(RemoveType.ID, null, "type", "Note", "portal", "P1"), "n'existe pas");
		// ModifyType with neither a type nor a mapping is refused.
		assertError(runJson(ModifyType.ID, null, "value", "/Configuration/P1-Rapport"), "sont nuls");
		assertError(runJson(ModifyType.ID, null, "value", "/Configuration/P1-Rapport", "mapping", Arrays.asList("clg:metagen1|Text")),
				"types de données non valides");
		// The target must be a ConfigType document; the /Configuration folder itself is refused.
		assertError(runJson(ModifyType.ID, null, "value", "/Configuration", "type", "X"), "n'est pas de type ConfigType");
	}
}
