/*
 * Tests the archiving chain. The checkArchiveEvent event adds the archivable facet and an
 * archivable date to due, flagged DocNumerique documents. GetArchivableDocs lists the flagged
 * documents. ExportDocsInSEDA writes one zip with a SEDA 2.1 manifest into the folder named by the
 * seda.zip.export.path runtime property. ArchiveDocs exports a list of paths, then removes the
 * documents whose fate is "delete". The doc helper builds documents with predictable file
 * contents, so assertZip can recompute each digest.
 */
package com.galrilix.clade.nuxeo.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.runtime.api.Framework;
import org.w3c.dom.Element;

import com.google.common.hash.Hashing;

import com.galrilix.clade.nuxeo.archive.operation.ArchiveDocs;
import com.galrilix.clade.nuxeo.archive.operation.ExportDocsInSEDA;
import com.galrilix.clade.nuxeo.archive.operation.GetArchivableDocs;
import com.galrilix.clade.nuxeo.test.CladeTestCase;

public class ArchiveTest extends CladeTestCase {

	/**
	 * A fresh, empty folder for each test, because several assertions count every file in it.
	 */
	private File export;

	@Before
	public void exportFolder() throws Exception {
		// The property is set again before every test, so a test that points it elsewhere affects
		// no later test.
		export = tmp.newFolder("seda");
		Framework.getRuntime().setProperty("seda.zip.export.path", export.getPath());
	}

	/** A DocNumerique to archive after the given number of days; the first file is the main one. */
	private DocumentModel doc(String name, String days, String sort, String... files) {
		// Every file gets the content "contenu de " plus its name; assertZip depends on this to
		// rebuild contents and digests.
		ArrayList<HashMap<String, Serializable>> assoc = new ArrayList<>();
		// Starts at 1 because files[0] becomes clc:fichierprinc; with no files, the main file is
		// null and the list of associated files is empty.
		for (int i = 1; i < files.length; i++) {
			assoc.add(file(blob(files[i], "contenu de " + files[i])));
		}
		// The duration is passed as a string. "0" makes the document due at once, "36500" puts it
		// about a century away, and a non-numeric value such as "dix" tests parsing.
		return create("/", "DocNumerique", name, "clc:indicarchiv", "true", "clc:dureeconserv", days,
				"clc:sortpostarchiv", sort, "clc:fichierprinc", files.length == 0 ? null : file(blob(files[0], "contenu de " + files[0])),
				"clc:fichiersassoc", assoc);
	}

	/** Checks the single zip of the export folder. */
	private void assertZip(String... files) throws Exception {
		File[] zips = export.listFiles();
		// Each test using this overload runs exactly one export, so exactly one zip is expected.
		assertEquals(1, zips.length);
		assertZip(zips[0], files);
	}

	/** Checks a zip: manifest, one BinaryDataObject per file with the digest of its content, contents. */
	private static void assertZip(File zipFile, String... files) throws Exception {
		try (ZipFile zip = new ZipFile(zipFile)) {
			// For example, four files give six entries.
			assertEquals(files.length + 2, zip.size()); // manifest.xml, content/ and the files
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(zip.getInputStream(zip.getEntry("manifest.xml"))).getDocumentElement();
			assertEquals("ArchiveTransfer", root.getTagName());
			assertEquals("fr:gouv:culture:archivesdefrance:seda:v2.1", root.getAttribute("xmlns"));
			assertEquals(files.length, root.getElementsByTagName("BinaryDataObject").getLength());
			for (int i = 0; i < files.length; i++) {
				// Uri and MessageDigest elements are matched to files by position, so the manifest
				// must list files in the order given: each document's main file, then its annexes,
				// with documents in input order.
				assertEquals("/content/" + files[i], root.getElementsByTagName("Uri").item(i).getTextContent());
				// The expected digest is the hex SHA-512 of the UTF-8 content.
				assertEquals(Hashing.sha512().hashString("contenu de " + files[i], StandardCharsets.UTF_8).toString(),
						root.getElementsByTagName("MessageDigest").item(i).getTextContent());
				assertEquals("contenu de " + files[i], IOUtils.toString(
						zip.getInputStream(zip.getEntry("content/" + files[i])), StandardCharsets.UTF_8));
			}
		}
	}

	@Test
	public void checkArchiveEventFlagsDueNonFolderDocumentsOnly() {
		DocumentModel due = doc("due", "0", null);
		DocumentModel later = doc("later", "36500", null);
		// Flagged "false" but due: this checks that the flag, not only the date, decides.
		DocumentModel notFlagged = create("/", "DocNumerique", "off", "clc:indicarchiv", "false", "clc:dureeconserv", "0");
		// NoticeBib is flagged and due, yet must stay unmarked, since the test treats it as a
		// folder type.
		DocumentModel folder = create("/", "NoticeBib", "notice", "clc:indicarchiv", "true", "clc:dureeconserv", "0");
		fire("checkArchiveEvent");
		// Reloaded because the event changed the stored document; the local model would still lack
		// the facet.
		due = session.getDocument(due.getRef());
		assertTrue(due.hasFacet("archivable"));
		assertNotNull(due.getPropertyValue("arc:archivabledate"));
		for (DocumentModel other : Arrays.asList(later, notFlagged, folder)) {
			assertFalse(other.getName(), session.getDocument(other.getRef()).hasFacet("archivable"));
		}
	}

	@Test
	public void checkArchiveEventSkipsOnlyADocumentWithANonNumericDuration() {
		// "dix" cannot be parsed as a number of days. The due document created after it must still
		// be marked, so one bad value must not stop the whole run.
		DocumentModel bad = doc("bad", "dix", null);
		DocumentModel due = doc("due", "0", null);
		fire("checkArchiveEvent");
		assertFalse(session.getDocument(bad.getRef()).hasFacet("archivable"));
		assertTrue(session.getDocument(due.getRef()).hasFacet("archivable"));
	}

	@Test
	public void getArchivableDocsListsFlaggedDocumentsWithDateAndFate() throws Exception {
		doc("a", "0", "delete");
		doc("later", "36500", "delete");
		fire("checkArchiveEvent");
		// Only "a" is counted; "later" has no archivable facet, so flagging, not existence,
		// decides the listing.
		JSONObject result = runJson(GetArchivableDocs.ID, null);
		assertEquals(1, result.getInt("count"));
		JSONObject entry = result.getJSONArray("entries").getJSONObject(0);
		assertEquals("/a", entry.getString("path"));
		assertEquals("delete", entry.getString("clc:sortpostarchiv"));
		assertTrue(entry.has("arc:archivabledate"));
	}

	@Test
	public void exportInSedaZipsManifestAndEveryFile() throws Exception {
		DocumentModel a = doc("a", "0", null, "a.txt", "a-annexe.txt", "a-annexe2.txt");
		DocumentModel b = doc("b", "0", null, "b.txt");
		// The count is the number of documents (2), not the number of files (4).
		assertEquals(2, runJson(ExportDocsInSEDA.ID, null, "docs", Arrays.asList(a, b)).getInt("count"));
		assertZip("a.txt", "a-annexe.txt", "a-annexe2.txt", "b.txt");
	}

	@Test
	public void eachExportWritesItsOwnZip() throws Exception {
		runJson(ExportDocsInSEDA.ID, null, "docs", Arrays.asList(doc("a", "0", null, "a.txt")));
		runJson(ExportDocsInSEDA.ID, null, "docs", Arrays.asList(doc("b", "0", null, "b.txt", "b-annexe.txt")));
		File[] zips = export.listFiles();
		// Sorted by file name; the assertions assume the first export's zip sorts first.
		Arrays.sort(zips);
		assertEquals(2, zips.length);
		assertZip(zips[0], "a.txt");
		assertZip(zips[1], "b.txt", "b-annexe.txt");
	}

	@Test
	public void exportInSedaKeepsFilesOfTheSameNameFromTwoDocuments() throws Exception {
		DocumentModel a = create("/", "DocNumerique", "a", "clc:fichierprinc", file(blob("rapport.txt", "rapport de a")));
		DocumentModel b = create("/", "DocNumerique", "b", "clc:fichierprinc", file(blob("rapport.txt", "rapport de b")));
		runJson(ExportDocsInSEDA.ID, null, "docs", Arrays.asList(a, b));
		try (ZipFile zip = new ZipFile(export.listFiles()[0])) {
			// Four entries: manifest.xml, content/ and two files, so the second rapport.txt was
			// not overwritten.
			assertEquals(4, zip.size());
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(zip.getInputStream(zip.getEntry("manifest.xml"))).getDocumentElement();
			// A name clash is resolved by prefixing "1_" to the later file, in document order.
			String[] uris = { "/content/rapport.txt", "/content/1_rapport.txt" };
			for (int i = 0; i < 2; i++) {
				String content = "rapport de " + (i == 0 ? "a" : "b");
				assertEquals(uris[i], root.getElementsByTagName("Uri").item(i).getTextContent());
				assertEquals(Hashing.sha512().hashString(content, StandardCharsets.UTF_8).toString(),
						root.getElementsByTagName("MessageDigest").item(i).getTextContent());
				// substring(1) drops the leading slash of the Uri to get the zip entry name.
				assertEquals(content, IOUtils.toString(zip.getInputStream(zip.getEntry(uris[i].substring(1))), StandardCharsets.UTF_8));
			}
		}
	}

	@Test
	public void exportInSedaRefusesEmptyListAndDocumentsWithoutFile() throws Exception {
		assertEquals("la liste des documents est vide",
				runJson(ExportDocsInSEDA.ID, null, "docs", Collections.emptyList()).getString("message"));
		JSONObject noFile = runJson(ExportDocsInSEDA.ID, null, "docs", Arrays.asList(doc("a", "0", null)));
		// A document without a main file makes the export fail with status 500, and no zip is left
		// behind.
		assertEquals("500", noFile.getString("status"));
		assertEquals("Erreur lors de l'export SEDA", noFile.getString("message"));
		assertEquals(0, export.list().length);
	}

	@Test
	public void archiveDocsExportsThenRemovesTheDocumentsToDelete() throws Exception {
		doc("a", "0", "delete", "a.txt", "a-annexe.txt");
		doc("b", "0", "conserver", "b.txt");
		fire("checkArchiveEvent");
		// "a" has fate "delete" and "b" has "conserver". The result lists the documents still
		// present, so only /b, while both are in the zip.
		JSONObject result = runJson(ArchiveDocs.ID, null, "docs", Arrays.asList("/a", "/b"));
		assertEquals(1, result.getInt("count"));
		assertEquals("/b", result.getJSONArray("entries").getJSONObject(0).getString("path"));
		assertFalse(session.exists(new PathRef("/a")));
		assertZip("a.txt", "a-annexe.txt", "b.txt");
	}

	@Test
	public void archiveDocsRemovesNothingWhenTheExportFails() throws Exception {
		doc("nofile", "0", "delete");
		doc("a", "0", "delete", "a.txt");
		fire("checkArchiveEvent");
		// The export fails on a document without a file, and the document is not removed.
		assertError(runJson(ArchiveDocs.ID, null, "docs", Arrays.asList("/nofile")), "Erreur lors de l'export SEDA");
		assertTrue(session.exists(new PathRef("/nofile")));
		// Points the export at a folder that does not exist. The error then names manifest.xml,
		// and /a must survive because the export did not complete.
		Framework.getRuntime().setProperty("seda.zip.export.path", new File(export, "missing").getPath());
		assertError(runJson(ArchiveDocs.ID, null, "docs", Arrays.asList("/a")), "manifest.xml");
		assertTrue(session.exists(new PathRef("/a")));
	}

	@Test
	public void archiveDocsRefusesTheWholeListWhenOneIsNotArchivable() throws Exception {
		doc("a", "0", "delete", "a.txt");
		doc("later", "36500", "delete", "later.txt");
		fire("checkArchiveEvent");
		// "/later" has no archivable facet, so the whole list is refused before anything is
		// exported or removed.
		JSONObject result = runJson(ArchiveDocs.ID, null, "docs", Arrays.asList("/a", "/later"));
		assertEquals("La liste de documents contient un ou plusieurs documents non archivables.", result.getString("message"));
		assertNotNull(get("/a"));
		assertEquals(0, export.list().length);
	}
}
