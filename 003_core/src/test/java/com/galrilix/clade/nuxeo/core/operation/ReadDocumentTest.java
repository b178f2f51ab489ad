/*
 * Each test builds a small tree with createSpace and runs one reading operation. It asserts the
 * answer and also the error JSON given for a document of the wrong type. File answers are raw
 * blobs compared by content, the breadcrumb is parsed with Jackson, and the other answers go
 * through runJson.
 */
package com.galrilix.clade.nuxeo.core.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.DocumentModel;

import com.galrilix.clade.nuxeo.test.CladeTestCase;

/** The operations that read documents: breadcrumb, files, data, tree and spaces. */
public class ReadDocumentTest extends CladeTestCase {

	@Test
	public void breadcrumbNestsTheParentsUpToTheSpace() throws Exception {
		createSpace();
		create("/clade/esp1/dos1", "Dossier", "sub", "dos:titre", "Sous dossier");
		create("/clade/esp1/dos1/sub", "DocNumerique", "doc", "clc:titre", "Un");
		// Jackson refuses a comma before '}', which json-lib lets through.
		JsonNode crumb = new ObjectMapper().readTree(((Blob) run(GetDocBreadcrumb.ID, null, "value", "/clade/esp1/dos1/sub/doc")).getString());
		assertEquals("Un", crumb.get("titre").getTextValue());
		// Three parent hops lead from doc through sub and dos1 to esp1.
		JsonNode space = crumb.get("parent").get("parent").get("parent");
		assertEquals("EspaceCapi Espace 1", space.get("type").getTextValue() + " " + space.get("titre").getTextValue());
		// The chain ends at the space; the Domain above it is not included.
		assertFalse(space.has("parent"));
		// The space itself is not accepted as the target of a breadcrumb.
		assertError(runJson(GetDocBreadcrumb.ID, null, "value", "/clade/esp1"), "Type du document non conforme");
	}

	@Test
	public void docFileFindsTheImageAndFilesByNameOrDigest() throws Exception {
		createSpace();
		// clc:fichiersassoc takes a list of file maps; here it holds one map named annexe.txt.
		ArrayList<Serializable> assoc = new ArrayList<>(Arrays.asList(file(blob("annexe.txt", "annexe"))));
		create("/clade/esp1/dos1", "DocNumerique", "doc", "clc:titre", "Un", "clc:image", file(blob("img.png", "image")),
				"clc:fichierprinc", file(blob("main.txt", "principal")), "clc:fichiersassoc", assoc);
		DocumentModel space = get("/clade/esp1");
		// The space's cover image is set after creation and saved, because createSpace takes no
		// file properties.
		space.setPropertyValue("esc:image", file(blob("cover.png", "couverture")));
		session.saveDocument(space);
		create("/clade/esp1", "NoticeBib", "notice", "clc:titre", "Notice", "clp:image", file(blob("n.png", "notice")));

		// contenu selects a file by its name.
		assertEquals("principal", ((Blob) run(GetDocFile.ID, null, "value", "/clade/esp1/dos1/doc", "contenu", "main.txt")).getString());
		// contenu may also be the MD5 hex of a file's content, here the associated file.
		assertEquals("annexe", ((Blob) run(GetDocFile.ID, null, "value", "/clade/esp1/dos1/doc", "contenu", md5("annexe"))).getString());
		// The image property is searched by name too, alongside the main and associated files.
		assertEquals("image", ((Blob) run(GetDocFile.ID, null, "value", "/clade/esp1/dos1/doc", "contenu", "img.png")).getString());
		// With an empty contenu, a space answers its esc:image.
		assertEquals("couverture", ((Blob) run(GetDocFile.ID, null, "value", "/clade/esp1", "contenu", "")).getString());
		// With an empty contenu, a NoticeBib answers its clp:image.
		assertEquals("notice", ((Blob) run(GetDocFile.ID, null, "value", "/clade/esp1/notice", "contenu", "")).getString());
		assertError(runJson(GetDocFile.ID, null, "value", "/clade/esp1/dos1/doc", "contenu", "autre.txt"), "ne contient pas le fichier");
		// A Dossier is refused whatever contenu is given.
		assertError(runJson(GetDocFile.ID, null, "value", "/clade/esp1/dos1", "contenu", "x"), "le document n'est pas conforme");
	}

	@Test
	public void documentDataIsReadAsAdministratorForACallerWhoMayReadIt() throws Exception {
		createSpace();
		DocumentModel doc = create("/clade/esp1/dos1", "DocNumerique", "doc", "clc:titre", "Un");
		// eve gets Read on doc and inheritance is cut, so doc is readable by her while hidden is
		// not.
		grant(doc, "Read", "eve");
		blockInheritance(doc);
		DocumentModel hidden = create("/clade/esp1/dos1", "DocNumerique", "hidden", "clc:titre", "Deux");
		blockInheritance(hidden);
		loginAs("eve", null);
		// eve reads doc through its id, not its path; the answer wraps the properties in an entry.
		JSONObject entry = runJson(GetDocumentData.ID, null, "value", doc.getId()).getJSONObject("entry");
		assertEquals("Un", entry.getString("clc:titre"));
		assertEquals("/clade/esp1/dos1/doc", entry.getString("path"));
		// An unreadable document and an unknown id produce the same message.
		assertError(runJson(GetDocumentData.ID, null, "value", hidden.getId()), "Erreur de récupération du document ID");
		assertError(runJson(GetDocumentData.ID, null, "value", "inconnu"), "Erreur de récupération du document ID");
	}

	@Test
	public void treeListsTheChildrenWithTheirTypeDefaults() throws Exception {
		createSpace();
		create("/clade/esp1/dos1", "DocNumerique", "b", "clc:titre", "B", "clc:type", "Rapport");
		create("/clade/esp1/dos1", "DocNumerique", "a", "clc:titre", "A");
		create("/clade/esp1/dos1", "Dossier", "z", "dos:titre", "Z");
		// The answer is an entries array in the listed order.
		JSONArray entries = runJson(GetDocumentTree.ID, null, "value", "/clade/esp1/dos1").getJSONArray("entries");
		// The folder comes first, even though it was created last.
		assertEquals("Z", entries.getJSONObject(0).getString("dos:titre"));
		// Documents follow in title order, A before B, although B was created first.
		assertEquals("A", entries.getJSONObject(1).getString("clc:titre"));
		assertEquals("Rapport", entries.getJSONObject(2).getString("clc:type"));
		// A document entry carries only its own type's fields, with no folder title.
		assertFalse(entries.getJSONObject(1).has("dos:titre"));
		// A DocNumerique cannot be used as the parent to list.
		assertError(runJson(GetDocumentTree.ID, null, "value", "/clade/esp1/dos1/a"), "Document parent non conforme");
	}

	@Test
	public void espaceNoticeListsTheSpaceOfTheDocumentThenOfItsProxies() throws Exception {
		createSpace();
		// A second space, on portal P2, that receives a proxy of the document.
		create("/clade", "EspaceCapi", "esp2", "dos:titre", "Espace 2", "clb:portail", "P2");
		DocumentModel doc = create("/clade/esp1/dos1", "DocNumerique", "doc", "clc:titre", "Un");
		session.createProxy(doc.getRef(), get("/clade/esp2").getRef());
		JSONArray spaces = runJson(GetEspaceNotice.ID, null, "value", doc.getId()).getJSONArray("entries");
		// The first entry is the space that holds the document itself, flagged original.
		assertEquals("Espace 1", spaces.getJSONObject(0).getString("title"));
		assertTrue(spaces.getJSONObject(0).getBoolean("original"));
		// Next comes the space of the proxy, flagged not original and given by path.
		assertEquals("/clade/esp2", spaces.getJSONObject(1).getString("path"));
		assertFalse(spaces.getJSONObject(1).getBoolean("original"));
		// Only a DocNumerique is accepted.
		assertError(runJson(GetEspaceNotice.ID, null, "value", "/clade/esp1/dos1"), "doit être de type DocNumerique");
	}
}
