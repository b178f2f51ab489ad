/*
 * Checks UpdateDocFile, which changes the files of one DocNumerique according to action strings
 * passed in actions. createDocument gives each test a document with a labelled main file and one
 * unlabelled associated file. update sends one action with the input blob, and files flattens the
 * result. Tests cover adding, replacing, removing, relabelling, the image actions, and refusals
 * that must leave the files unchanged.
 */
package com.galrilix.clade.nuxeo.core.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.nuxeo.ecm.automation.core.util.BlobList;
import org.nuxeo.ecm.core.api.DocumentModel;

import com.galrilix.clade.nuxeo.test.CladeTestCase;

public class UpdateDocFileTest extends CladeTestCase {

	private static final String DOC = "/clade/esp1/dos1/doc";

	@Before
	public void createDocument() {
		createSpace();
		Map<String, Serializable> main = file(blob("main.txt", "principal"));
		// The label on the main file lets a later check confirm that an ADD keeps it.
		main.put("libelle", "Principal");
		create("/clade/esp1/dos1", "DocNumerique", "doc", "clc:titre", "Un", "clc:fichierprinc", (Serializable) main,
				"clc:fichiersassoc", new ArrayList<>(Arrays.asList(file(blob("annexe.txt", "annexe")))));
	}

	/**
	 * Builds the parameters as value DOC, actions holding the single action, and then any extra
	 * name/value pairs.
	 */
	private void update(Object input, String action, Object... params) throws Exception {
		List<Object> all = new ArrayList<>(Arrays.asList("value", DOC, "actions", Arrays.asList(action)));
		all.addAll(Arrays.asList(params));
		run(UpdateDocFile.ID, input, all.toArray());
	}

	/**
	 * Returns "main: name=label" per associated file. Right after createDocument it gives
	 * "main.txt: annexe.txt=null", because annexe has no label.
	 */
	private String files() {
		DocumentModel doc = get(DOC);
		StringBuilder names = new StringBuilder(((Map<?, ?>) doc.getPropertyValue("clc:fichierprinc")).get("nom") + ":");
		for (Map<?, ?> file : (List<Map<?, ?>>) doc.getPropertyValue("clc:fichiersassoc")) {
			names.append(" ").append(file.get("nom")).append("=").append(file.get("libelle"));
		}
		return names.toString();
	}

	@Test
	public void addsReplacesAndRemovesFiles() throws Exception {
		// ADD appends the blob as an associated file. The output also shows annexe's missing label
		// now reading as empty instead of null.
		update(blob("new.txt", "nouveau"), "ADD");
		assertEquals("main.txt: annexe.txt= new.txt=", files());
		assertEquals("Principal", ((Map<?, ?>) get(DOC).getPropertyValue("clc:fichierprinc")).get("libelle"));
		// REPLACE targets a file by the MD5 of its content, here the main file.
		update(blob("main2.txt", "principal 2"), "REPLACE:" + md5("principal"));
		assertEquals("main2.txt: annexe.txt= new.txt=", files());
		// REMOVE needs no input blob; the digest alone picks annexe.txt.
		update(null, "REMOVE:" + md5("annexe"));
		// REPLACE_LIB takes a libelles map from file name to new label.
		update(null, "REPLACE_LIB", "libelles", map("new.txt", "Nouveau"));
		assertEquals("main2.txt: new.txt=Nouveau", files());
	}

	@Test
	public void addsAndRemovesTheImage() throws Exception {
		// ADDIMG stores the blob as the image and takes its alternative text from altImage.
		update(blob("img.png", "image"), "ADDIMG", "altImage", "Une image");
		DocumentModel doc = get(DOC);
		assertEquals("img.png", ((Map<?, ?>) doc.getPropertyValue("clc:image")).get("nom"));
		assertEquals("Une image", doc.getPropertyValue("clc:altImage"));
		// REMOVEIMG is given an empty BlobList as input, not null.
		update(new BlobList(), "REMOVEIMG");
		// The image property stays a map but loses its content.
		assertNull(((Map<?, ?>) get(DOC).getPropertyValue("clc:image")).get("contenu"));
		assertNull(get(DOC).getPropertyValue("clc:altImage"));
	}

	@Test
	public void refusesAWrongActionAndLeavesTheFiles() throws Exception {
		// The blob has a new name but the same content as annexe, so it is refused as already
		// present.
		assertError(runJson(UpdateDocFile.ID, blob("copie.txt", "annexe"), "value", DOC, "actions", Arrays.asList("ADD")), "déjà présent");
		// The digest matches no file of the document.
		assertError(runJson(UpdateDocFile.ID, null, "value", DOC, "actions", Arrays.asList("REMOVE:0000")), "n'est pas présent");
		// Action names outside the known set are refused by name.
		assertError(runJson(UpdateDocFile.ID, blob("x.txt", "x"), "value", DOC, "actions", Arrays.asList("MOVE")), "L'action MOVE est invalide");
		// ADD without an input blob is refused.
		assertError(runJson(UpdateDocFile.ID, null, "value", DOC, "actions", Arrays.asList("ADD")), "la liste des blobs est vide");
		// None of the refused calls changed the files; annexe's label is still null.
		assertEquals("main.txt: annexe.txt=null", files());
	}

}
