/*
 * Tests RunKohaImport for NoticeBib and NoticeAut. A MarcXML file is copied into the folder named
 * by a runtime property, and the operation reads it. Each record becomes a notice under every
 * EspaceBib whose portal the Koha mapping ties to the record's library, with ExplBib children for
 * its exemplars. The tests check stored fields, in-place updates, split mode, parsing and type
 * errors, and the scheduled events that start the same import.
 */
package com.galrilix.clade.nuxeo.koha.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.runtime.api.Framework;

import com.galrilix.clade.nuxeo.koha.importer.operation.RunKohaImport;

public class KohaImportTest extends KohaTestCase {

	@Before
	public void portals() throws Exception {
		mapPortals();
	}

	@Test
	public void importsEachNoticeBibUnderTheMappedPortalsWithItsExemplars() throws Exception {
		File dir = data("noticeBibFolder", "bib");
		// The answer is started, yet the checks that follow already pass, so the import has
		// finished by the time run returns.
		assertEquals("{\"return\":\"started\"}", ((Blob) run(RunKohaImport.ID, null, "type", "NoticeBib")).getString());
		DocumentModel notice = get("/bib1/5/NoticeBib-1205");
		assertEquals("Histoire de Paris", notice.getPropertyValue("clc:titre"));
		assertEquals("Jean Dupont", notice.getPropertyValue("clc:auteurdoc"));
		assertEquals("Note", notice.getPropertyValue("clc:complement"));
		// Compared as Date because the property comes back as a GregorianCalendar; month 0 is
		// January.
		assertEquals(new GregorianCalendar(2004, 0, 15).getTime(), ((GregorianCalendar) notice.getPropertyValue("clc:parution")).getTime());
		// list sorts through a TreeSet, so the expected strings do not depend on stored order.
		assertEquals("[BIB1, FR-ORIG]", list(notice, "clc:source"));
		assertEquals("[Haussmann, Seine, Urbanisme@Architecture]", list(notice, "clc:motscles"));
		assertEquals("[Urbanisme@Architecture]", list(notice, "clc:thematique"));
		assertEquals("[Haussmann]", list(notice, "clc:entperson"));
		assertEquals("[Seine]", list(notice, "clc:entlieux"));
		assertEquals("1205", notice.getPropertyValue("clp:bibnumber"));
		// These are two values, 944 DUP and "944 DUP, bis"; the comma inside the second cote makes
		// the joined string look like three.
		assertEquals("[944 DUP, 944 DUP, bis]", list(notice, "clp:cote"));
		assertTrue(notice.getPropertyValue("mxml:data").toString().contains("{value=Histoire de Paris, key=200$a}"));
		// Indicator 1 of field 210 is absent while its indicator 2 is stored; field 214 keeps
		// both.
		assertNull(notice.getPropertyValue("mxml:ind1-210"));
		assertEquals("1 0 2", notice.getPropertyValue("mxml:ind2-210") + " " + notice.getPropertyValue("mxml:ind1-214") + " "
				+ notice.getPropertyValue("mxml:ind2-214"));
		assertEquals("P1", get("/bib1/5").getPropertyValue("clb:portail"));
		// Exemplars are named bibnumber-index under the notice; exemplar 2 holds the cote, the
		// status and the notice's UID.
		DocumentModel expl = get("/bib1/5/NoticeBib-1205/1205-2");
		assertEquals("944 DUP, bis en pret " + notice.getId(), expl.getPropertyValue("clx:vk") + " " + expl.getPropertyValue("clx:vo") + " "
				+ expl.getPropertyValue("clx:parentUid"));
		assertEquals(2, ((List<?>) notice.getPropertyValue("mxml:expl")).size());
		// 1306 has an exemplar in each library, 7 none: then the portals of the Koha URL
		assertEquals("[C1]", list(get("/bib1/6/NoticeBib-1306"), "clp:cote"));
		assertEquals("[C2]", list(get("/bib2/6/NoticeBib-1306"), "clp:cote"));
		assertTrue(exists("/bib1/7/NoticeBib-7") && exists("/bib2/7/NoticeBib-7"));
		// The imported file is removed from the watched folder.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void secondImportUpdatesTheNoticeAndRebuildsItsExemplars() throws Exception {
		File dir = data("noticeBibFolder", "bib");
		run(RunKohaImport.ID, null, "type", "NoticeBib");
		String id = get("/bib1/5/NoticeBib-1205").getId();
		String xml = FileUtils.readFileToString(resource("bib"), "UTF-8");
		// Rewrites the file so the title becomes Lyon, and drops every line containing en pret,
		// which removes exemplar 2.
		FileUtils.writeStringToFile(new File(dir, FILE), xml.replace("Paris</s", "Lyon</s").replaceAll(".*en pret.*\n", ""), "UTF-8");
		run(RunKohaImport.ID, null, "type", "NoticeBib");
		DocumentModel notice = get("/bib1/5/NoticeBib-1205");
		// Same UID, so the notice is updated in place, not recreated.
		assertEquals(id, notice.getId());
		assertEquals("Histoire de Lyon", notice.getPropertyValue("clc:titre"));
		assertTrue(exists("/bib1/5/NoticeBib-1205/1205-1"));
		// Exemplars are rebuilt from the new file, so the dropped one is gone.
		assertFalse(exists("/bib1/5/NoticeBib-1205/1205-2"));
		assertEquals(1, count("SELECT * FROM NoticeBib WHERE clp:bibnumber = '1205'"));
	}

	@Test
	public void splitModeImportsThePartsOneByOne() throws Exception {
		File dir = data("noticeBibFolder", "bib");
		// splitSize 2 cuts the records into parts that are imported one after another.
		run(RunKohaImport.ID, null, "type", "NoticeBib", "splitMode", true, "splitSize", 2);
		// Five notices: 1205 once, and 1306 and 7 in both portals.
		assertEquals(5, count("SELECT * FROM NoticeBib"));
		assertTrue(exists("/bib1/5/NoticeBib-1205") && exists("/bib2/6/NoticeBib-1306") && exists("/bib2/7/NoticeBib-7"));
		// The in and out work subfolders are both empty once every part is done.
		assertEquals(0, new File(dir, "in").list().length + new File(dir, "out").list().length);
	}

	@Test
	public void importOfATruncatedFileAnswersAnErrorAndKeepsTheFile() throws Exception {
		File dir = data("noticeBibFolder", "bib");
		String xml = FileUtils.readFileToString(resource("bib"), "UTF-8");
		// Cuts the file just before record 7's control field, leaving the XML unclosed.
		FileUtils.writeStringToFile(new File(dir, FILE), xml.substring(0, xml.indexOf("  <controlfield tag=\"001\">7<")), "UTF-8");
		assertError(runJson(RunKohaImport.ID, null, "type", "NoticeBib"), "Erreur de parsing du fichier MarcXML " + FILE);
		// A parse error keeps the file, and none of the complete records before the cut is
		// imported.
		assertTrue(new File(dir, FILE).exists());
		assertEquals(0, count("SELECT * FROM NoticeBib"));
		// Split mode reports the same kind of error.
		assertError(runJson(RunKohaImport.ID, null, "type", "NoticeBib", "splitMode", true, "splitSize", 2), "Erreur de parsing");
	}

	@Test
	public void importsNoticeAutUnderTheMappedPortals() throws Exception {
		data("noticeAutFolder", "aut");
		run(RunKohaImport.ID, null, "type", "NoticeAut");
		// Authority notices sit directly under the EspaceBib, with no numbered folder.
		DocumentModel notice = get("/bib2/NoticeAut-501");
		assertEquals("Hugo 501", notice.getPropertyValue("clc:titre") + " " + notice.getPropertyValue("clp:bibnumber"));
		assertEquals("[Academie]", list(notice, "clc:entorga"));
		assertEquals("0 1", notice.getPropertyValue("mxml:ind1-210") + " " + notice.getPropertyValue("mxml:ind2-210"));
		assertEquals("[Lecture]", list(get("/bib1/NoticeAut-502"), "clc:thematique"));
		assertEquals("Zola", get("/bib1/NoticeAut-503").getTitle());
	}

	@Test
	public void unknownTypeImportsNothing() throws Exception {
		File dir = data("noticeBibFolder", "bib");
		assertError(runJson(RunKohaImport.ID, null, "type", "Notice"), "Notice n'est pas pris en compmte");
		assertEquals(0, count("SELECT * FROM NoticeBib"));
		// The unknown type leaves the data file in place.
		assertEquals(1, dir.list().length);
	}

	@Test
	public void scheduledEventImportsNoticeBib() throws Exception {
		data("noticeBibFolder", "bib");
		// Login depth before the event, used to check that every login opened by the handler is
		// closed.
		int logins = Framework.getLoginDepth();
		// Fires the event a scheduler would send; the import is done by the time fire returns.
		fire("checkNoticeBibImportEvent");
		// the mappings' Administrator logins end with their reload
		assertEquals(logins, Framework.getLoginDepth());
		assertEquals(5, count("SELECT * FROM NoticeBib"));
		assertTrue(exists("/bib2/6/NoticeBib-1306"));
	}

	@Test
	public void scheduledEventImportsNoticeAut() throws Exception {
		data("noticeAutFolder", "aut");
		fire("checkNoticeAutImportEvent");
		assertEquals("Hugo", get("/bib1/NoticeAut-501").getPropertyValue("clc:titre"));
		// Six authority notices in all, across both portals.
		assertEquals(6, count("SELECT * FROM NoticeAut"));
	}
}
