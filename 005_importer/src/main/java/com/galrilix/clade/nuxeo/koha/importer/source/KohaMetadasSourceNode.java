package com.galrilix.clade.nuxeo.koha.importer.source;

import com.galrilix.clade.nuxeo.exception.NuxeoCladeException;
import com.galrilix.clade.nuxeo.koha.importer.parser.MarcXMLStaxRecordParser;
import com.galrilix.clade.nuxeo.koha.importer.properties.MarcXMLCollector;
import com.galrilix.clade.nuxeo.koha.importer.utils.ImportUtils;
import com.galrilix.clade.nuxeo.koha.importer.utils.KohaMappingSingleton;
import com.galrilix.clade.nuxeo.koha.importer.utils.PotailBibSingleton;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.Blobs;
import org.nuxeo.ecm.core.api.blobholder.BlobHolder;
import org.nuxeo.ecm.core.api.blobholder.SimpleBlobHolderWithProperties;
import org.nuxeo.ecm.platform.importer.source.FileSourceNode;
import org.nuxeo.ecm.platform.importer.source.SourceNode;

/**
 * Gestion du workflow d'import XML des données Koha Les informations provenant du fichier doivent être capable d'initialiser le document associé
 */
public class KohaMetadasSourceNode extends FileSourceNode {

	/** Logger */
	private static final Log log = LogFactory.getLog(KohaMetadasSourceNode.class);
	/** Extension fichier de référence pour chaque notice */
	public static final String PROPERTY_FILE_SUFFIX = ".marcxml";
	// MarcXML Collector
	protected static MarcXMLCollector collector = new MarcXMLCollector();

	/**
	 * Constructeur
	 * 
	 * @param file
	 */
	public KohaMetadasSourceNode(File file) {
		super(file);
	}

	/**
	 * Constructeur
	 * 
	 * @param filePath
	 */
	public KohaMetadasSourceNode(String filePath) {
		super(filePath);
	}

	/**
	 * Children are built through this method so that a subclass can return its own node type.
	 */
	protected KohaMetadasSourceNode newInstance(File file) {
		return new KohaMetadasSourceNode(file);
	}

	@Override
	public BlobHolder getBlobHolder() throws IOException {

		// Properties are looked up by this.toString(), the key getChildren used to register them,
		// so both sides must build the key the same way.
		return new SimpleBlobHolderWithProperties(Blobs.createBlob(file), collector.getProperties(this.toString()));

	}

	@Override
	public Map<String, Serializable> getMetadataForFolderishNode() {
		return collector.getProperties(file);
	}

	@Override
	public List<SourceNode> getChildren() {

		// List of children
		List<SourceNode> children = new ArrayList<SourceNode>();
		// Listing fichiers
		File[] listFiles = file.listFiles();
		// Informationnal log
		if (log.isInfoEnabled()) {
			log.trace("Element " + getSourcePath() + " has " + listFiles.length + " children");
		}

		// Both mappings are reloaded once per listing, before any file is parsed, so every record
		// sees the same configuration. If a reload throws, no file is parsed, none is removed and
		// the list is empty.
		try {
			
			// Rechargement des mapping Koha
			// Mapping URL -> Portail
			// Mapping Bib -> Portail
			KohaMappingSingleton.getInstance().reloadMapping();
			// Mapping Portail -> EspaceBib
			PotailBibSingleton.getInstance().reloadMapping();

			// Browse files
			for (File child : listFiles) {
				if (child.isFile()) {
					// Récupérer le nom de fichier
					String name = child.getName();
					// Créer un fichier temporaire
					File tmp = new File(child.getAbsolutePath() + "_tmp");
					// If "<path>_tmp" already exists, createNewFile returns false. The error is
					// logged and processing continues with the existing file.
					if (!tmp.createNewFile()) {
						log.error("Erreur de création du fichier temporaire : " + tmp.getPath());
					}
					// Informationnal log
					if (log.isInfoEnabled()) {
						log.info("Import du fichier : " + name);
					}

					// Only ".marcxml" files yield children. Other files still get a "_tmp" file
					// from the step above.
					if (name.endsWith(PROPERTY_FILE_SUFFIX)) {
						// inserérer les données MarcXMl du fichier 'name' dans de le collector
						MarcXMLStaxRecordParser parser = new MarcXMLStaxRecordParser(child);
						List<Properties> propsList = parser.parseMetadata();
						// iterate on propsList
						for (Properties props : propsList) {
							// Each record becomes one new node over the same tmp file, and its
							// properties are stored under that node's toString().
							KohaMetadasSourceNode inst = newInstance(tmp);
							// ajouter les propriétés MarcXMl au fichier tmp
							collector.addProperties(props, inst.toString());
							// add instance to children of node
							children.add(inst);
						}
					}
				}
			}

			// Suppression des fichiers dans le dossier d'import
			ImportUtils.removeImportedFiles(file);

		} catch (IOException ioe) {
			// An IOException ends the loop. The children collected so far are returned, and the
			// import folder is not emptied.
			log.fatal("Erreur de création du fichier temporaire d'import Koha");
		} catch (NuxeoCladeException e) {
			log.fatal("Erreur de récupération de la configuration de mapping Koha");
		}

		return children;
	}

	/**
	 * For example, "notice.001.marcxml" gives "notice.001", "README" gives "README" and ".marcxml"
	 * gives "".
	 */
	public static String getFileNameNoExt(File file) {

		String name = file.getName();
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex == -1) {
			return name;
		} else {
			return name.substring(0, dotIndex);
		}
	}

}
