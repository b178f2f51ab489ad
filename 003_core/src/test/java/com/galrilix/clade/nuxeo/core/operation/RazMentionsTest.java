/*
 * Checks RazMentions. Given a path, it clears clc:mentions of that one DocNumerique. Given no
 * value, it clears every document that still carries mentions. Both forms answer a JSON message.
 */
package com.galrilix.clade.nuxeo.core.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.galrilix.clade.nuxeo.test.CladeTestCase;

public class RazMentionsTest extends CladeTestCase {

	@Test
	public void clearsTheMentionsOfOneDocumentOrOfAll() throws Exception {
		createSpace();
		create("/clade/esp1/dos1", "DocNumerique", "a", "clc:titre", "A", "clc:mentions", "M1");
		create("/clade/esp1/dos1", "DocNumerique", "b", "clc:titre", "B", "clc:mentions", "M1,M2");
		create("/clade/esp1/dos1", "DocNumerique", "c", "clc:titre", "C", "clc:mentions", "M3");
		// Only a is cleared; b and c keep their mentions, as the next check on c shows.
		run(RazMentions.ID, null, "value", "/clade/esp1/dos1/a");
		assertNull(get("/clade/esp1/dos1/a").getPropertyValue("clc:mentions"));
		assertEquals(1, ((String[]) get("/clade/esp1/dos1/c").getPropertyValue("clc:mentions")).length);
		// With no value, the two documents still holding mentions (b and c) are cleared, and the
		// message carries that count.
		assertEquals("{\"return\":\"Remise à zéro des mentions de 2 documents\"}", ((org.nuxeo.ecm.core.api.Blob) run(RazMentions.ID, null)).getString());
		assertNull(get("/clade/esp1/dos1/b").getPropertyValue("clc:mentions"));
		// A second run finds no document with mentions left.
		assertEquals("{\"return\":\"Aucun document à traiter\"}", ((org.nuxeo.ecm.core.api.Blob) run(RazMentions.ID, null)).getString());
		// A Dossier is refused through the same return message, not through the error JSON.
		assertEquals("{\"return\":\"Le document Dossier 1 n'est pas de type DocNumerique\"}",
				((org.nuxeo.ecm.core.api.Blob) run(RazMentions.ID, null, "value", "/clade/esp1/dos1")).getString());
	}
}
