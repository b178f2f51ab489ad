/*
 * Tests SearchByCote, which lists the ExplBib whose cote compares with a given one and answers a
 * count plus the vk of each entry.
 */
package com.galrilix.clade.nuxeo.search.operation;

import static org.junit.Assert.assertEquals;

import net.sf.json.JSONObject;

import org.junit.Test;

public class SearchByCoteTest extends SearchTestCase {

	/**
	 * Puts operator and cote first, then any extra name-value pairs.
	 */
	private String search(String operator, String cote, Object... more) throws Exception {
		Object[] params = new Object[more.length + 4];
		System.arraycopy(new Object[] { "operator", operator, "cote", cote }, 0, params, 0, 4);
		System.arraycopy(more, 0, params, 4, more.length);
		JSONObject json = runJson(SearchByCote.ID, null, params);
		return json.getLong("count") + " " + json.getJSONArray("entries");
	}

	@Test
	public void listsTheExemplairesFromTheCote() throws Exception {
		// >= A200 keeps A200 and B300, in ascending order by default.
		assertEquals("2 [{\"vk\":\"A200\"},{\"vk\":\"B300\"}]", search(">=", "A200"));
	}

	@Test
	public void comparesOrdersAndLimitsByCote() throws Exception {
		assertEquals("1 [{\"vk\":\"A100\"}]", search("<", "A200"));
		assertEquals("2 [{\"vk\":\"A200\"},{\"vk\":\"A100\"}]", search("<=", "A200", "ascOrder", false));
		// The count is 2 while only one entry comes back, so the count ignores the limit.
		assertEquals("2 [{\"vk\":\"B300\"}]", search(">", "A100", "ascOrder", false, "limit", 1));
	}

	@Test
	public void refusesAnotherOperator() throws Exception {
		// = is not among the accepted operators.
		assertEquals("Erreur inconnue lors de la recherche : Opérateur non valide : =",
				runJson(SearchByCote.ID, null, "operator", "=", "cote", "A200").getString("message"));
	}
}
