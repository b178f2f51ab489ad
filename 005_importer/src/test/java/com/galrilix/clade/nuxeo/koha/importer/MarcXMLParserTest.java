/*
 * Tests the two MarcXML parsers on the bib data file. The StAX parser emits one Properties per
 * notice and exemplar library, with that library's portals taken from the Koha mapping singleton.
 * MarcXMLRecordParser emits one Properties per record, with raw exemplar and indicator lists. Both
 * store subfields under tag$code keys.
 */
package com.galrilix.clade.nuxeo.koha.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import com.galrilix.clade.nuxeo.koha.importer.parser.MarcXMLRecordParser;
import com.galrilix.clade.nuxeo.koha.importer.parser.MarcXMLStaxRecordParser;
import com.galrilix.clade.nuxeo.koha.importer.utils.KohaMappingSingleton;

public class MarcXMLParserTest extends KohaTestCase {

	@Test
	public void staxParserGivesOneRecordPerExemplarLibraryWithItsPortals() throws Exception {
		mapPortals();
		// Reloads the singleton so it sees the mappings just added.
		KohaMappingSingleton.getInstance().reloadMapping();
		Map<String, Properties> records = new HashMap<>();
		for (Properties record : new MarcXMLStaxRecordParser(resource("bib")).parseMetadata()) {
			// Keyed by biblionumber and library so that each per-library record can be found; a
			// notice with no exemplar has the library null.
			records.put(record.get("biblionumber") + "/" + record.get("bibName"), record);
		}
		// Four keys: 1205/BIB1, 1306/BIB1, 1306/BIB2 and 7/null.
		assertEquals(4, records.size());
		Properties record = records.get("1205/BIB1");
		assertEquals("[P1]", record.get("portails"));
		assertEquals("Histoire de Paris", record.get("200$a"));
		assertEquals("Urbanisme@Architecture", record.get("606$a"));
		// Exemplar entries use the keys vk, vo and vb, and the comma inside the cote is stored
		// escaped.
		assertTrue(record.getProperty("mxml:expl").contains("{vk=944 DUP&#44; bis, vo=en pret, vb=BIB1}"));
		// Indicators are kept as tag$indN=value.
		assertTrue(record.getProperty("mxml:ind").contains("214$ind2=2"));
		assertEquals("[P1]", records.get("1306/BIB1").get("portails"));
		assertEquals("[P2]", records.get("1306/BIB2").get("portails"));
		// no exemplar: the portals of the file's Koha URL
		assertEquals("[P1, P2]", records.get("7/null").get("portails"));
		assertNull(records.get("7/null").get("mxml:expl"));
	}

	@Test
	public void recordParserGivesOneRecordPerNotice() throws Exception {
		List<Properties> records = new MarcXMLRecordParser(null, resource("bib")).parseMetadata();
		// Three records, one per notice; 1306 keeps both of its exemplars in the same record.
		assertEquals(3, records.size());
		Properties record = records.get(0);
		assertEquals("1205", record.get("biblionumber"));
		assertEquals("Urbanisme@Architecture", record.get("606$a"));
		// Here exemplars stay as lists of one-key maps with the short keys b, k and o, in file
		// order.
		assertTrue(record.getProperty("mxml:expl").startsWith("[[{b=BIB1}, {k=944 DUP}, {o=en rayon}], "));
		assertTrue(record.getProperty("mxml:ind").contains("214$ind2=2"));
		assertEquals("[[{b=BIB1}, {k=C1}], [{b=BIB2}, {k=C2}]]", records.get(1).get("mxml:expl"));
		assertEquals("Sans exemplaire", records.get(2).get("200$a"));
	}

	@Test
	public void recordParserTakesNeitherLeaderNorIndicatorsFromThePreviousRecord() throws Exception {
		File file = tmp.newFile(FILE);
		// An extra record with its own leader and 210 indicators, inserted before the closing tag.
		String record = "<record>\n  <leader>00000nam  2200000   4500</leader>\n  <controlfield tag=\"001\">8</controlfield>\n"
				+ "  <datafield tag=\"210\" ind1=\"1\" ind2=\"3\"><subfield code=\"a\">Lyon</subfield></datafield>\n</record>\n";
		FileUtils.writeStringToFile(file, FileUtils.readFileToString(resource("bib"), "UTF-8").replace("</collection>", record + "</collection>"), "UTF-8");
		List<Properties> records = new MarcXMLRecordParser(null, file).parseMetadata();
		assertEquals(4, records.size());
		assertEquals("Lyon", records.get(3).get("210$a"));
		// the leader is not stored under the 200$a that ended the previous record
		assertNull(records.get(3).get("200$a"));
		// Only this record's own indicators appear; none are carried over from earlier records.
		assertEquals("[{210$ind1=1}, {210$ind2=3}]", records.get(3).get("mxml:ind"));
	}
}
