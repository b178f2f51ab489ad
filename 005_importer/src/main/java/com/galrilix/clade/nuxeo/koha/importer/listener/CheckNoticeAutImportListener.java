/*
 * Imports authority records from a folder of files into the repository whenever the listener
 * receives an event; the event's content is ignored. It opens a session on the default repository
 * and reads the source folder from the runtime property noticeAutFolder. The folder is wrapped in
 * a KohaMetadasSourceNode and passed to a DefaultImporterExecutor built with
 * KohaDocumentModelFactoryAut, with ImportUtils.getEspaceBibRoot as the target root. After a
 * session save the source files go to ImportUtils.removeImportedFiles, and any exception is only
 * logged.
 */
package com.galrilix.clade.nuxeo.koha.importer.listener;

import com.galrilix.clade.nuxeo.koha.importer.factories.KohaDocumentModelFactoryAut;
import com.galrilix.clade.nuxeo.koha.importer.source.KohaMetadasSourceNode;
import com.galrilix.clade.nuxeo.koha.importer.utils.ImportUtils;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.repository.RepositoryManager;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventListener;
import org.nuxeo.ecm.platform.importer.executor.DefaultImporterExecutor;
import org.nuxeo.ecm.platform.importer.source.SourceNode;
import org.nuxeo.runtime.RuntimeService;
import org.nuxeo.runtime.api.Framework;

/**
 * Listener permettant l'import des notices aurotité Koha
 * 
 * Import effectué à partir d'un répertoire de fichers XML au format MARC récupérés depuis Koha
 * 
 * 
 */
public class CheckNoticeAutImportListener implements EventListener {

	private static final Log log = LogFactory.getLog(CheckNoticeAutImportListener.class);
	
	@Override
	public void handleEvent(Event event) {
	
		// Declared outside the try so the finally block can close it; it stays null if opening
		// fails, which the null check handles.
		CoreSession session = null;
		
		try {
			RepositoryManager repoMgr = Framework.getService(RepositoryManager.class);
			session = CoreInstance.openCoreSession(repoMgr.getDefaultRepositoryName());
        	
			RuntimeService runtime = Framework.getRuntime();
			
		    String srcProp = runtime.getProperty("noticeAutFolder");
		    if (log.isInfoEnabled()) {
		      log.info("Tentative d'import des notices d'autorité Koha depuis le folder " + srcProp);
		    }
		    // If noticeAutFolder is unset, srcProp is null and the File constructor throws
		    // NullPointerException, which ends in the catch block before any import.
		    File source = new File(srcProp);
		    SourceNode src = new KohaMetadasSourceNode(source);
		    DefaultImporterExecutor executor = new DefaultImporterExecutor();
		    executor.setFactory(new KohaDocumentModelFactoryAut("EspaceBib","NoticeAut"));
		    String rootPath = ImportUtils.getEspaceBibRoot(session);
		    // File removal below runs only after this call and the save return without throwing,
		    // so a failed import leaves the source files in place for the next event.
		    executor.run(src, rootPath, true, 10, 5, true);
		    session.save();
		    if (log.isInfoEnabled()) {
		      log.info("Import des notices d'autorité Koha effectué depuis le folder " + srcProp);
		    }
		    // Suppression des fichiers importés
		    ImportUtils.removeImportedFiles(source);
		    
		} catch (Exception e) {
			// Every failure ends here, including an unset property or a failed removal; only the
			// message is logged and the event itself does not fail.
			log.error("Exception lors de l'import des notices d'autorité : " + e.getMessage() );
		} finally {
			if (session != null) {
				session.close();
			}
		}
		
		
	}

}
