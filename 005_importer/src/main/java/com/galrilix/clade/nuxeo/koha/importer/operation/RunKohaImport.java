/*
 * Starts a Koha import from a Nuxeo automation operation, choosing what to run from the type
 * parameter. For NoticeBib and NoticeAut it reads the source folder from a runtime property and
 * passes it to importNotice, which builds a DefaultImporterExecutor around a KohaMetadasSourceNode
 * and a Bib or Aut document factory. For Image it can store today's weekday as the cover purge
 * day, then fires an event instead of importing. In split mode, each NoticeBib file is cut into
 * chunks of splitSize records under in/. Each chunk is then moved alone to out/, imported, waited
 * on and deleted, so out/ holds one chunk at a time. The outcome, or any error, comes back as a
 * JSON blob.
 */
package com.galrilix.clade.nuxeo.koha.importer.operation;

import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;
import com.galrilix.clade.nuxeo.koha.importer.factories.KohaDocumentModelFactoryAut;
import com.galrilix.clade.nuxeo.koha.importer.factories.KohaDocumentModelFactoryBib;
import com.galrilix.clade.nuxeo.koha.importer.source.KohaMetadasSourceNode;
import com.google.common.io.Files;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.event.EventService;
import org.nuxeo.ecm.core.event.impl.EventContextImpl;
import org.nuxeo.ecm.platform.importer.executor.DefaultImporterExecutor;
import org.nuxeo.ecm.platform.importer.source.SourceNode;
import org.nuxeo.runtime.RuntimeService;
import org.nuxeo.runtime.api.Framework;

@Operation(id = RunKohaImport.ID, category = "DGA_CLADE", label = "Run Koha Import", description = "Run Koha Import on NoticeBib or NoticeAut")
public class RunKohaImport {

	private static final Log log = LogFactory.getLog(RunKohaImport.class);

	public static final String ID = "DGA_CLADE.RunKohaImport";
	/**
	 * Header written at the top of every chunk by splitXMLFile: the XML declaration and an
	 * unclosed MARC21 slim collection element, so copied record lines can follow it.
	 */
	public static final String XML_PREFIX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<collection\n"
			+ "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
			+ "  xsi:schemaLocation=\"http://www.loc.gov/MARC21/slim http://www.loc.gov/standards/marcxml/schema/MARC21slim.xsd\"\n"
			+ "  xmlns=\"http://www.loc.gov/MARC21/slim\">";

	@Param(name = "repo", required = false)
	protected String repository = "default";

	/**
	 * Selects the branch taken in run; any other value makes run return a 500 error JSON.
	 */
	@Param(name = "type", values = { "NoticeBib", "NoticeAut", "Image" }, required = false)
	protected String type = "NoticeBib";

	/**
	 * Passed unchanged, with nbThreads, to the executor for every notice import, split or not.
	 */
	@Param(name = "batchSize", required = false)
	protected int batchSize = 1;

	@Param(name = "nbThreads", required = false)
	protected int nbThreads = 1;

	/**
	 * Read only in the Image branch.
	 */
	@Param(name = "purgeTag", required = false)
	protected boolean purgeTag = false;

	/**
	 * Only the NoticeBib branch looks at this flag; NoticeAut is always imported unsplit.
	 */
	@Param(name = "splitMode", required = false)
	protected boolean splitMode = false;

    /**
     * Number of lines containing </record> that splitXMLFile puts in each chunk before closing it.
     */
    @Param(name="splitSize", required = false)
    protected int splitSize = 10000;

	@OperationMethod
	public Blob run() {
		if (log.isInfoEnabled()) {
			log.info("Lancement de l'import Koha sur les documents de type " + type);
		}

		String rootPath = "/";
        // Never reassigned, so a successful call always answers {"return":"started"}.
        String result = "started";
        try {
            RuntimeService runtime = Framework.getRuntime();
    		if ("NoticeBib".equals(type)) {
    			String srcProp = runtime.getProperty("noticeBibFolder");

    			if (splitMode) {
    			    splitXMLFiles(srcProp, rootPath, type);
    			} else {
    			    importNotice("NoticeBib", rootPath, srcProp, batchSize, nbThreads);
    			}
    		} else if ("NoticeAut".equals(type)) {
    			String srcProp = runtime.getProperty("noticeAutFolder");
    			importNotice("NoticeAut", rootPath, srcProp, batchSize, nbThreads);
    		} else if ("Image".equals(type)) {
    			if (purgeTag) {
    				Calendar calendar = Calendar.getInstance();
    				calendar.setTime(new Date()); // Now use today date.
    				// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting one stores
    				// 0 to 6; a Wednesday (4) stores 3.
    				int curDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;
    				runtime.setProperty("noticeBibCoverPurgeDay", curDay);
    			}

    			EventService service = Framework.getService(EventService.class);
    			// The event context carries no documents; only the event name tells its listeners
    			// what to do.
    			service.fireEvent("checkNoticeBibCoverImportEvent", new EventContextImpl(new Object[] {}));

    		} else {
                String msg = "Le type de document : " + type + " n'est pas pris en compmte par l'import Koha";
    			log.error(msg);
                return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
    		}
		} catch (Exception e) {
		    String msg = "Exception lors de l'import des notices bibliothécaires : " + e.getMessage();
		    log.error(msg);
		    return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg), "application/json");
		}

		return Blobs.createBlob(new JSONObject().element("return", result).toString(), "application/json");
	}

	/**
	 * Handles the .marcxml files directly in srcProp one after another. Each file is split into
	 * in/, and each chunk is then imported from out/ and waited for before the next chunk is
	 * moved. This keeps a single file in out/ for the import source to read.
	 */
	public void splitXMLFiles(String srcProp, String rootPath, String type) throws IOException, InterruptedException {
        File dirImport = new File(srcProp);
        File[] listFiles = dirImport.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Lower-casing the name makes the extension match case-insensitive, so
                // NOTICES.MARCXML is taken as well.
                return name.toLowerCase().endsWith(".marcxml");
            }
        });

        try {
            File inFolder = new File(srcProp + "/in");
            if (!inFolder.exists()) {
                inFolder.mkdir();
            }

            File outFolder = new File(srcProp + "/out");
            if (!outFolder.exists()) {
                outFolder.mkdir();
            }

            for (File child:listFiles) {
                splitXMLFile(child);

                // in/ is listed again after each source file. Chunks of earlier files were already
                // moved away, so this finds only the current file's parts.
                File[] listSplittedFiles = inFolder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith(".xml");
                    }
                });

                for (File splittedChild:listSplittedFiles) {
                    log.info(" -> Traitement fichier : " + splittedChild.getName());

                    // Every chunk of a source file lands on the same path in out/, named after the
                    // source (for example notices.marcxml). The chunk must therefore be deleted
                    // before the next one is moved there.
                    File outFile = new File(outFolder.getPath() + "/" + child.getName());
                    Files.move(splittedChild, outFile);

                    DefaultImporterExecutor executor = importNotice(type, rootPath, outFolder.getPath(), batchSize, nbThreads);
                    // Polls every 20000 ms (20 s) until the executor reports it has stopped, so
                    // the next chunk is not moved in under a running import.
                    while(executor.isRunning()) {
                        log.info(">>>>> Attente de fin de traitement du fichier d'import : " + splittedChild.getName());
                        Thread.sleep(20000);
                    }

                    log.info("Fin de traitement du fichier d'import : " + splittedChild.getName());

                    if (outFile.exists()) {
                        boolean deleted = outFile.delete();
                        log.info(">>>>> Suppression du fichier d'import : " + deleted);
                    }
                }
            }
        } catch(Exception e) {
            log.error("Erreur de split des fichiers MARCXML", e);
            throw e;
        }
	}

    /**
     * Cuts one file into in/<name>-part-N.xml chunks by scanning lines for record tags, without
     * parsing the XML. With splitSize 10000 and 25000 records, part-1 and part-2 each hold 10000
     * records closed by an added </collection>. part-3 holds the last 5000 and ends with the
     * source's own remaining lines, including its closing tag.
     */
    public void splitXMLFile(File child) throws IOException {
        String line = null;

        try (BufferedReader reader = Files.newReader(child, StandardCharsets.UTF_8);){
            line = reader.readLine();

            int index = 1;
            int nbRecords = 0;
            boolean nextFile = false;

            // The scan stops when the current line holds the closing collection tag. With exactly
            // 20000 records and splitSize 10000, that line follows part-2's last record, so no
            // empty part-3 is created.
            while (line != null && line.indexOf("</collection>") == -1) {
                nbRecords = 0;
                nextFile = false;

                try (BufferedWriter writer = Files.newWriter(new File(child.getParentFile().getPath() + "/in/" + child.getName()+"-part-"+index+".xml"), StandardCharsets.UTF_8);) {
                    writer.write(XML_PREFIX);
                    writer.write("\n");

                    log.info("Split vers le fichier " + child.getAbsolutePath() + "-part-" + index + ".xml");

                    // Skips the source header, or any lines between two chunks, up to the next
                    // record's opening line.
                    while (line.indexOf("<record>") == -1) {
                        line = reader.readLine();
                    }

                    while (line != null && !nextFile) {
                        if (line.indexOf("</record>") != -1) {
                            nbRecords++;
                            // The counter was reset to 0 at the start of the chunk, so equality
                            // marks the record that fills it.
                            if (nbRecords == splitSize) {
                                nextFile = true;
                                index++;
                            }
                        }

                        writer.write(line);
                        writer.write("\n");

                        // The closing tag goes after the </record> line that completed the chunk,
                        // so each full chunk is a closed collection.
                        if (nextFile) {
                            writer.write("</collection>");
                        }

                        line = reader.readLine();
                    }
                }
            }
        }
    }

	/**
	 * Builds a source node over sourcePath and picks the document factory: NoticeBib gets the Bib
	 * factory, and any other type gets the Aut factory, both on EspaceBib. The returned executor
	 * lets splitXMLFiles poll isRunning.
	 */
	private DefaultImporterExecutor importNotice(String type, String rootPath, String sourcePath, int batchSize,
			int nbThreads) {
		if (log.isInfoEnabled()) {
			log.info("Tentative d'import des " + type + " Koha depuis le folder " + sourcePath);
		}

		File source = new File(sourcePath);
		SourceNode src = new KohaMetadasSourceNode(source);

		DefaultImporterExecutor executor = new DefaultImporterExecutor();

		if ("NoticeBib".equals(type)) {
			executor.setFactory(new KohaDocumentModelFactoryBib("EspaceBib", type));
		} else {
			executor.setFactory(new KohaDocumentModelFactoryAut("EspaceBib", type));
		}

		executor.setTransactionTimeout(60000);
		// Runs on rootPath with the caller's batch size and thread count. The boolean arguments
		// are passed as true and false in that order.
		executor.run(src, rootPath, true, batchSize, nbThreads, false);

		if (log.isInfoEnabled()) {
			log.info("Import des " + type + " Koha effectué depuis le folder " + sourcePath);
		}

		return executor;
	}
}
