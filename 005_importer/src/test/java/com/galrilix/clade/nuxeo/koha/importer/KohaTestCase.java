package com.galrilix.clade.nuxeo.koha.importer;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.PathRef;
import org.nuxeo.runtime.api.Framework;

import com.galrilix.clade.nuxeo.koha.importer.operation.AddKohaMapping;
import com.galrilix.clade.nuxeo.test.CladeTestCase;

/** Koha data and portals for the importer's tests. */
public abstract class KohaTestCase extends CladeTestCase {

	protected static final String FILE = "http_koha.example.org.marcxml";

	/** EspaceBib bib1 (P1) and bib2 (P2); the Koha URL maps library BIB1 to P1 and BIB2 to P2. */
	protected void mapPortals() throws Exception {
		create("/", "EspaceBib", "bib1", "clb:portail", "P1");
		create("/", "EspaceBib", "bib2", "clb:portail", "P2");
		run(AddKohaMapping.ID, null, "url", "http://koha.example.org", "bib", "BIB1", "portail", "P1");
		run(AddKohaMapping.ID, null, "url", "http://koha.example.org", "bib", "BIB2", "portail", "P2");
	}

	/** Copies the test data folder's Koha file into a new folder, named by the runtime property. */
	protected File data(String property, String folder) throws Exception {
		File dir = tmp.newFolder();
		FileUtils.copyFile(resource(folder), new File(dir, FILE));
		Framework.getRuntime().setProperty(property, dir.getPath());
		return dir;
	}

	protected File resource(String folder) throws Exception {
		return new File(getClass().getResource("/" + folder + "/" + FILE).toURI());
	}

	protected boolean exists(String path) {
		return session.exists(new PathRef(path));
	}

	protected int count(String nxql) {
		return session.query(nxql).size();
	}

	/** A list property's values, sorted. */
	protected static String list(DocumentModel doc, String property) {
		return new TreeSet<>(Arrays.asList((String[]) doc.getPropertyValue(property))).toString();
	}
}
