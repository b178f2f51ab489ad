/*
 * Gathers the file paths of each document's main file (clc:fichierprinc) and of its associated
 * files (clc:fichiersassoc). It writes a manifest listing them in the folder given by
 * seda.zip.export.path, then has SedaUtils build a zip from those files and the manifest. Every
 * outcome is a JSON blob. An error is returned for empty input, for documents without any file, or
 * when the manifest or zip fails. Otherwise the answer comes from getDeletedResponseJSON, with the
 * repository name and the number of documents handled.
 */
package com.galrilix.clade.nuxeo.archive.operation;

import com.galrilix.clade.nuxeo.archive.operation.helper.SedaUtils;
import com.galrilix.clade.nuxeo.core.operation.helper.DocUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.annotations.Operation;
import org.nuxeo.ecm.automation.core.annotations.OperationMethod;
import org.nuxeo.ecm.automation.core.annotations.Param;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.runtime.api.Framework;

/**
 * Exports the files of a list of documents into a SEDA zip archive with its manifest.
 */
@Operation(id=ExportDocsInSEDA.ID, category="DGA_CLADE", label="Export in SEDA", description="Export list of documents in SEDA format")
public class ExportDocsInSEDA {

	public static final String ID = "DGA_CLADE.ExportInSEDA";

	private static final Log log = LogFactory.getLog(ExportDocsInSEDA.class);
	/**
	 * Key of the blob inside each file map.
	 */
	private static final String CONTENU_CONST = "contenu";
	/**
	 * The manifest name is fixed, so every export uses the same manifest path.
	 */
	private static String manifestFileName = "manifest.xml";

	@Context
	protected CoreSession session;

	@Param(name = "docs", required = false)
	protected DocumentModelList docs;

	@SuppressWarnings("unchecked")
	@OperationMethod
	public Blob run() {
		if(docs == null || docs.isEmpty()){
			String msg = "la liste des documents est vide";
			log.error(msg);
			return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg),MediaType.APPLICATION_JSON);
		}else{
			if(session == null){
	    		// Without an injected session, the first document's session is used.
	    		session=docs.get(0).getCoreSession();
    		}
			
			// Counts documents, not files. Two documents with three files each give 2, and a
			// document with no file is still counted.
			int counter = 0;
			/* Iterate through documents to create list of files */
			ArrayList<Path> filesList = new ArrayList<Path>();
			for (DocumentModel doc : docs) {
				//Get filesList for each fichierprinc
				Map<String ,Object> m= (Map<String, Object>) doc.getPropertyValue("clc:fichierprinc");
				addToFileList(m,filesList);

				//Get filesList for each fichiersassoc
				List<Map<String, Object>> listMap = (List<Map<String, Object>>) doc.getPropertyValue("clc:fichiersassoc");
				for (Map fileMap : listMap) {
					addToFileList(fileMap,filesList);
				}
				counter++;
			}
			//ensuite créer l'archive avec fichier manifest
			
			//create manifest
			if(!filesList.isEmpty())
			{
				try {
					// With the property unset, this builds "/tmp/" + "/" + "manifest.xml" on Unix.
					String manifestFilePath = Framework.getProperty("seda.zip.export.path", "/tmp/") + File.separator + manifestFileName;
					SedaUtils.createSedaManifest(manifestFilePath, filesList);
					// Named when the export runs, so that each export writes its own zip.
					Timestamp timestamp = new Timestamp(System.currentTimeMillis());
					// A clock value of 123456 ms gives NuxeoArchiveSEDA_123456.zip.
					String zipFileName = "NuxeoArchiveSEDA_" + timestamp.getTime() + ".zip";
					SedaUtils.createSEDAZipFile(filesList, manifestFilePath, zipFileName);
					
				} catch (ParserConfigurationException  | URISyntaxException | IOException | TransformerException e) {
					log.error(e.toString());
					return Blobs.createBlob(DocUtils.getExceptionJSON("500", e.toString()),MediaType.APPLICATION_JSON);
				}
				// Success reports the document counter, not the number of files.
				return Blobs.createBlob(DocUtils.getDeletedResponseJSON(session.getRepositoryName(), counter), MediaType.APPLICATION_JSON);
			}
			else
			{
				String msg = "Erreur lors de l'export SEDA";
				log.error(msg);
				return Blobs.createBlob(DocUtils.getExceptionJSON("500", msg),MediaType.APPLICATION_JSON);
			}
		}
	}

	/**
	 * Adds to filesList the path of the file behind the map's contenu blob. A map whose contenu
	 * entry is absent or null adds nothing.
	 */
	private static void addToFileList(Map<String, Object> m,ArrayList<Path> filesList) 
	{
		if(m.get(CONTENU_CONST) != null)
		{
			Blob contenu = (Blob) m.get(CONTENU_CONST);
			filesList.add(FileSystems.getDefault().getPath(contenu.getFile().getPath()));
		}
	}
}
