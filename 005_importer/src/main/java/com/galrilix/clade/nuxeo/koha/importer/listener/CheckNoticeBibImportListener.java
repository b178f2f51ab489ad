/*
 * Imports bibliographic records from the folder named by noticeBibFolder on each event, in two
 * phases. First a short-lived session on the default repository resolves the target root through
 * ImportUtils.getEspaceBibRoot and is then closed; if this fails, the import is not attempted.
 * Then a DefaultImporterExecutor with KohaDocumentModelFactoryBib imports the
 * KohaMetadasSourceNode tree under that root, with a transaction timeout of 60000. Unlike the
 * authority import, it neither saves a session nor removes the source files afterwards.
 */
package com.galrilix.clade.nuxeo.koha.importer.listener;

import com.galrilix.clade.nuxeo.koha.importer.factories.KohaDocumentModelFactoryBib;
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
 * Listener permettant l'import des notices bibliographiques Koha
 * 
 * Import effectué à partir d'un répertoire de fichers XML au format MARC récupérés depuis Koha
 * 
 * 
 */
public class CheckNoticeBibImportListener implements EventListener {

	private static final Log log = LogFactory.getLog(CheckNoticeBibImportListener.class);
	
	@Override
	public void handleEvent(Event event) {
	
		//Récupération de la racine de stockage des notices
		CoreSession session = null;
		// Kept outside the try so the second phase can use it after the session is closed.
		String rootPath = null;
		
		try {
			RepositoryManager repoMgr = Framework.getService(RepositoryManager.class);
			session = CoreInstance.openCoreSession(repoMgr.getDefaultRepositoryName());
        	
			rootPath = ImportUtils.getEspaceBibRoot(session);
            
		} catch (Exception e) {
			log.error("Exception lors de la récupération de la racine de stockage des Notices : " + e.getMessage() );
			// The finally block still runs before this return, so the session is closed on failure
			// too.
			return;
		} finally {
			if (session != null) {
				session.close();
			}
		}
		
		try {
			RuntimeService runtime = Framework.getRuntime();
			
		    String srcProp = runtime.getProperty("noticeBibFolder");
		    if (log.isInfoEnabled()) {
		      log.info("Tentative d'import des notices bibliographiques Koha depuis le folder " + srcProp);
		    }
		    File source = new File(srcProp);
		    SourceNode src = new KohaMetadasSourceNode(source);
		    DefaultImporterExecutor executor = new DefaultImporterExecutor();
		    executor.setFactory(new KohaDocumentModelFactoryBib("EspaceBib","NoticeBib"));
		    executor.setTransactionTimeout(60000);
		    // Passes 1, 1 and false where the authority import passes 10, 5 and true.
		    executor.run(src, rootPath, true, 1, 1, false);
		    if (log.isInfoEnabled()) {
		      log.info("Import des notices bibliographiques Koha effectué depuis le folder " + srcProp);
		    }
		  
		} catch (Exception e) {
			// Catches failures of the import phase, including an unset noticeBibFolder; no session
			// is open at this point.
			log.error("Exception lors de l'import des notices bibliothécaires : " + e.getMessage() );
		}
		
		
	}

}
