/*
 * Tests DispatchNotices, which moves the notices lying directly under an EspaceBib into Dossier
 * children named from their bibnumber. It answers a JSON blob holding either dispatched or an
 * ERROR message. In the shown data the folder name is the number modulo 100: 305 and 405 go to 5,
 * and 12 goes to 12.
 */
package com.galrilix.clade.nuxeo.koha.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.query.sql.NXQL;

import com.galrilix.clade.nuxeo.koha.importer.operation.DispatchNotices;

public class DispatchNoticesTest extends KohaTestCase {

	@Test
	public void movesTheNoticesOfAnEspaceBibIntoModuloDossiersBatchByBatch() throws Exception {
		String id = create("/", "EspaceBib", "bib1", "clb:portail", "P1").getId();
		for (String number : new String[] { "305", "405", "12" }) {
			create("/bib1", "NoticeBib", "NoticeBib-" + number, "clp:bibnumber", number);
		}
		// With batchSize 2, the three notices need two batches, yet all of them are moved.
		assertEquals("{\"return\":\"dispatched\"}", ((Blob) run(DispatchNotices.ID, null, "doc", "/bib1", "batchSize", 2)).getString());
		assertTrue(exists("/bib1/5/NoticeBib-305") && exists("/bib1/5/NoticeBib-405") && exists("/bib1/12/NoticeBib-12"));
		// The created Dossier carries the portal of its EspaceBib.
		assertEquals("P1", get("/bib1/12").getPropertyValue("clb:portail"));
		// Only two folders, because 305 and 405 share folder 5.
		assertEquals(2, count("SELECT * FROM Dossier"));
		assertEquals(0, count("SELECT * FROM NoticeBib WHERE ecm:parentId = " + NXQL.escapeString(id)));
	}

	@Test
	public void refusesAParentThatIsNotAnEspaceBibOrATypeOutsideItsList() throws Exception {
		create("/", "Dossier", "dossier");
		create("/dossier", "NoticeBib", "notice", "clp:bibnumber", "5");
		// Errors come back inside the JSON answer instead of as exceptions, and the notice is not
		// moved.
		assertEquals("{\"return\":\"ERROR : Le document parent doit être de type EspaceBib\"}",
				((Blob) run(DispatchNotices.ID, null, "doc", "/dossier")).getString());
		assertTrue(exists("/dossier/notice"));
		create("/", "EspaceBib", "bib1", "clb:portail", "P1");
		create("/bib1", "NoticeAut", "aut", "clp:bibnumber", "7");
		// A comma-separated list is refused as the type, and the message echoes the whole value
		// given.
		assertEquals("{\"return\":\"ERROR : Le type de notice doit être NoticeBib ou NoticeAut : NoticeBib, NoticeAut\"}",
				((Blob) run(DispatchNotices.ID, null, "doc", "/bib1", "type", "NoticeBib, NoticeAut")).getString());
		assertTrue(exists("/bib1/aut"));
	}
}
