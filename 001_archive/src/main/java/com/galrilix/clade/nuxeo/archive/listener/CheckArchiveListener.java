/*
 * Scans the default repository for documents flagged with clc:indicarchiv that are neither
 * folderish nor already archivable, and marks those whose retention period has run out. For each
 * match, the day count in clc:dureeconserv is compared with the whole days elapsed since
 * dc:created. Once it is reached, the document gets the archivable facet and an arc:archivabledate
 * stamp and is saved. Each event opens its own session, which the finally block closes.
 */
package com.galrilix.clade.nuxeo.archive.listener;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.CoreInstance;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.repository.RepositoryManager;
import org.nuxeo.ecm.core.event.Event;
import org.nuxeo.ecm.core.event.EventListener;
import org.nuxeo.runtime.api.Framework;

public class CheckArchiveListener implements EventListener {

	private static final Log log = LogFactory.getLog(CheckArchiveListener.class);
	@Override
	public void handleEvent(Event event) {
		CoreSession session=null;
		try{
		RepositoryManager repoMgr = Framework.getService(RepositoryManager.class);
		// The session is opened here on the default repository, so it must be closed in finally
		// whatever happens.
		session = CoreInstance.openCoreSession(repoMgr.getDefaultRepositoryName());
		Date today = new Date();
		boolean save = false;
		
		// Excluding documents that already carry the archivable facet keeps marked documents out
		// of later passes.
		DocumentModelList docChilds = session.query("SELECT * FROM Document WHERE clc:indicarchiv='true' "
							+ "and ecm:mixinType != 'Folderish' and ecm:mixinType != 'archivable'");
				
		for(DocumentModel doc : docChilds){
			// Get the number of days elapsed since the creation
			String dureeConserv = (String) doc.getPropertyValue("clc:dureeconserv");
			if(dureeConserv != null){
				// clc:dureeconserv holds a day count as text; a document with a non-numeric or empty
				// value is skipped, and the pass goes on with the others.
				long duree;
				try {
					duree = Long.parseLong(dureeConserv);
				} catch (NumberFormatException e) {
					log.error("Durée de conservation non numérique sur le document " + doc.getId() + " : " + e.getMessage());
					continue;
				}
				GregorianCalendar dateCreation = (GregorianCalendar) doc.getPropertyValue("dc:created");
				// toDays truncates. A document created 10 days and 23 hours ago gives 10, so with
				// a duree of 11 it is not yet marked.
				long timePassed = 
						TimeUnit.MILLISECONDS.toDays(today.getTime()-dateCreation.getTime().getTime());
				if(timePassed >= duree){
					doc.addFacet("archivable");
					doc.setPropertyValue("arc:archivabledate", new GregorianCalendar());
					doc = session.saveDocument(doc);
					save = true;
					if (log.isInfoEnabled()) {
						log.info("Ajout de la facette archivable sur le document " + doc.getTitle() + " - " + doc.getId());
					}
				}
			}	
		}
		// The session is saved once, and only when at least one document was changed in this pass.
		if(save){
			session.save();
		}
		}catch(Exception e){
			// Any exception ends the whole pass and is only logged. A document with no dc:created
			// value is one such case, because getTime is called on null.
			log.error("Exception lors du test de l'archivabilité des documents : "+e.getMessage());	
		}finally{
			if(session != null)
				session.close();
		}
	}

}
