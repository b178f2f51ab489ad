/*
 * Tests the Image import of the Koha importer. Each test first imports NoticeBib documents into
 * two mapped EspaceBib. It then lays out a cover folder with one subfolder per Koha source,
 * holding an image file named by bibnumber. An Image run copies that image onto the notices with
 * the same number and leaves a .tag file beside the source; later runs skip tagged images unless
 * purgeTag is set. The cover folder and purge day reach the importer only through runtime
 * properties.
 */
package com.galrilix.clade.nuxeo.koha.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Calendar;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.runtime.api.Framework;

import com.galrilix.clade.nuxeo.koha.importer.operation.RunKohaImport;

public class CoverImportTest extends KohaTestCase {

	private File covers;

	/**
	 * Imports the notices first: the Image import attaches covers to existing NoticeBib documents,
	 * and without them nothing receives the image.
	 */
	@Before
	public void noticesAndCovers() throws Exception {
		mapPortals();
		data("noticeBibFolder", "bib");
		run(RunKohaImport.ID, null, "type", "NoticeBib");
		covers = tmp.newFolder("covers");
		// copyFile creates the missing subfolder. The subfolder is named after the Koha URL,
		// spelled as in the data file name, and the file is named after the bibnumber.
		FileUtils.copyFile(new File(getClass().getResource("/cover.png").toURI()), new File(covers, "http_koha.example.org/1306.png"));
		// A second copy under a source that mapPortals never maps, used to check that such folders
		// are left alone.
		FileUtils.copyFile(new File(covers, "http_koha.example.org/1306.png"), new File(covers, "http_inconnu.example.org/7.png"));
		// The next line sets the purge day to DAY_OF_WEEK modulo 7: 3 on a Tuesday, 0 on a
		// Saturday.
		Framework.getRuntime().setProperty("noticeBibCoverFolder", covers.getPath());
		// purge day: tomorrow
		Framework.getRuntime().setProperty("noticeBibCoverPurgeDay", Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7);
	}

	/**
	 * Reads the clp:image complex property as a map with keys such as nom and contenu.
	 */
	private Map<?, ?> image(String path) {
		return (Map<?, ?>) get(path).getPropertyValue("clp:image");
	}

	/**
	 * Digest of the stored image blob, or null when the notice has none, so tests compare content
	 * without reading it.
	 */
	private String digest(String path) {
		Blob blob = (Blob) image(path).get("contenu");
		return blob == null ? null : blob.getDigest();
	}

	@Test
	public void imageImportSetsTheCoverOfTheNoticesOfTheFolderPortals() throws Exception {
		run(RunKohaImport.ID, null, "type", "Image");
		assertEquals("1306.png", image("/bib1/6/NoticeBib-1306").get("nom"));
		assertEquals("176e30d89ed4aeaaad52c48b04684cb5", digest("/bib1/6/NoticeBib-1306"));
		// The same image reaches the copy of notice 1306 in both portals' folders.
		assertEquals("176e30d89ed4aeaaad52c48b04684cb5", digest("/bib2/6/NoticeBib-1306"));
		// This marker is what makes later runs skip the file.
		assertTrue(new File(covers, "http_koha.example.org/1306.tag").exists());
		// the folder of a Koha URL that has no mapping is left alone
		assertNull(digest("/bib1/7/NoticeBib-7"));
		assertFalse(new File(covers, "http_inconnu.example.org/7.tag").exists());
	}

	@Test
	public void taggedImageIsSkippedUntilTheTagsArePurgedThenUpdated() throws Exception {
		run(RunKohaImport.ID, null, "type", "Image");
		String digest = digest("/bib1/6/NoticeBib-1306");
		// Changes the source content; without a purge, the tag makes the next run keep the old
		// digest.
		FileUtils.writeStringToFile(new File(covers, "http_koha.example.org/1306.png"), "autre image", "UTF-8");
		run(RunKohaImport.ID, null, "type", "Image");
		assertEquals(digest, digest("/bib1/6/NoticeBib-1306"));
		// purgeTag clears the markers, so the image is imported again and tagged again.
		run(RunKohaImport.ID, null, "type", "Image", "purgeTag", true);
		assertNotEquals(digest, digest("/bib1/6/NoticeBib-1306"));
		assertTrue(new File(covers, "http_koha.example.org/1306.tag").exists());
	}
}
