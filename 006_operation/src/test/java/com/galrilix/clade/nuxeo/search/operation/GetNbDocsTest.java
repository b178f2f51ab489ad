/*
 * Tests GetNbDocs, which counts documents of four types under a container and refuses callers
 * without read rights on it.
 */
package com.galrilix.clade.nuxeo.search.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GetNbDocsTest extends SearchTestCase {

	@Test
	public void countsTheFourTypesUnderTheContainer() throws Exception {
		// Six: pub, res, sub, dos, nb and na; the three ExplBib are not counted.
		assertEquals(6, runJson(GetNbDocs.ID, null, "value", "/clade/esp1").getLong("count"));
	}

	@Test
	public void refusesACallerWithoutReadPropertiesOnTheContainer() throws Exception {
		loginAs("bob", null);
		// esp2 blocks inheritance, so bob has no rights there.
		assertTrue(runJson(GetNbDocs.ID, null, "value", "/clade/esp2").getString("message")
				.startsWith("L'utilisateur courant n'a pas les droits de lecture sur le document parent"));
	}
}
