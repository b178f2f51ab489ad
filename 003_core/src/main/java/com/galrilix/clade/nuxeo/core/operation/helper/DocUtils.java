package com.galrilix.clade.nuxeo.core.operation.helper;

import com.galrilix.clade.nuxeo.core.operation.objects.CladeAcl;
import com.galrilix.clade.nuxeo.core.operation.objects.CladeAudit;
import com.galrilix.clade.nuxeo.core.operation.objects.CladeBreadcrumb;
import com.galrilix.clade.nuxeo.core.operation.objects.CladeCountDocuments;
import com.galrilix.clade.nuxeo.core.operation.objects.CladeDocument;
import com.galrilix.clade.nuxeo.core.operation.objects.CladeDocuments;
import com.galrilix.clade.nuxeo.core.operation.objects.CladeEspaceCapi;
import com.galrilix.clade.nuxeo.core.operation.objects.CladeEspacesCapi;
import com.galrilix.clade.nuxeo.core.operation.objects.CladeException;
import com.galrilix.clade.nuxeo.core.operation.objects.CladeExemplaire;
import com.galrilix.clade.nuxeo.core.operation.objects.CladeExemplaires;
import com.galrilix.clade.nuxeo.core.operation.objects.CladeMetadatas;
import com.galrilix.clade.nuxeo.core.operation.objects.CladeType;
import com.galrilix.clade.nuxeo.core.operation.objects.CladeVersion;
import com.galrilix.clade.nuxeo.helper.NuxeoHelper;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.util.Properties;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.model.PropertyNotFoundException;
import org.nuxeo.ecm.core.api.security.ACE;
import org.nuxeo.ecm.core.api.security.ACL;
import org.nuxeo.ecm.platform.audit.api.AuditReader;
import org.nuxeo.ecm.platform.audit.api.LogEntry;
import org.nuxeo.ecm.platform.query.api.Aggregate;
import org.nuxeo.ecm.platform.query.api.Bucket;
import org.nuxeo.runtime.api.Framework;

/**
 * Outils pour l'accès aux documents
 *
 */
public class DocUtils {
	
	private static final Log log = LogFactory.getLog(DocUtils.class);
	
	private static final String FICHIERPRINC_CONST = "clc:fichierprinc";
	private static final String FICHIERASSO_CONST = "clc:fichiersassoc";
	private static final String EVENTID_CONST = "eventId";
	private static final String DOCUUID_CONST = "docUUID";
	private static final String EVENTDATE_CONST = "eventDate";
	private static final String REPOSITORYID_CONST = "repositoryId";
	private static final String CONTENU_CONST = "contenu";
	
	/**
	 * Constructeur privé pour la classe utilitaire
	 */
	private DocUtils() {
	    // Throws so that even a reflective call cannot create an instance.
	    throw new IllegalStateException("Utility class");
	}
	
	/**
	 * Méthode générique de récupération des métadonnées par défaut
	 * @param metaList
	 * @param type
	 * @return
	 */
	public static Properties getDefaultMetadatas(Properties metaList, String type) {
		// A caller-supplied list replaces the defaults entirely; defaults apply only when the list
		// is null or empty, and unknown types get the common Dublin Core set.
		if (metaList == null || metaList.isEmpty()) {
			if ("EspaceCapi".equals(type)) {
				metaList = getDefaultMetadatasEspaceCapi();
			} else if ("EspaceBib".equals(type) || "Dossier".equals(type)) {
				metaList = getDefaultMetadatasDossier();
			} else if ("NoticeBib".equals(type)) {
				metaList = getDefaultMetadatasNoticeBib();
			} else if ("DocNumerique".equals(type)) {
				metaList = getDefaultMetadatasDocNumerique();
			} else if ("MappingKoha".equals(type)) {
				metaList = getDefaultMetadatasMappingKoha();
			} else {
				metaList = getDefaultMetadatasCommon();
			}
		}
		return metaList;
	}
	
	/**
	 * Méthode de récupération des métadonnées par défaut du type ClMappingKoha
	 */
	private static Properties getDefaultMetadatasMappingKoha() {
		Properties props = new Properties();
		// Document Metadatas
		props.put("dc:title", "");
		props.put("dc:creator", "");
		props.put("dc:created", "");
		props.put("dc:contributors", "");
		props.put("dc:modified", "");
		// Mapping Clas / Koha
		props.put("mko:mapping", "");
		return props;
	}
	
	/**
	 * Méthode de récupération des métadonnées communes par défaut
	 */
	public static Properties getDefaultMetadatasCommon() {
		Properties props = new Properties();
		// Document Metadatas
		props.put("dc:title", "");
		props.put("dc:description", "");
		props.put("dc:creator", "");
		props.put("dc:created", "");
		props.put("dc:contributors", "");
		props.put("dc:modified", "");
		return props;
	}

	/**
	 * Méthode de récupération des métadonnées par défaut du type Espace Capitalogie
	 */
	public static Properties getDefaultMetadatasEspaceCapi() {
		Properties props = new Properties();
		// Document Metadatas
		props.put("dc:title", "");
		// Dossier Metadatas  
		props.put("dos:nuid", "");
		props.put("dos:titre", "");
		props.put("dos:auteur", "");
		props.put("dos:creation", "");
		props.put("dos:modif", "");
		props.put("dos:complement", "");
		props.put("dos:motscles", "");
		props.put("dos:racine", "");
		// EspaceCapi Metadatas
		props.put("esc:image", "");
		props.put("esc:altImage", "");
		return props;
	}
	
	/**
	 * Méthode de récupération des métadonnées par défaut d'un EspaceBib ou d'un Dossier
	 */
	public static Properties getDefaultMetadatasDossier() {
		Properties props = new Properties();
		// Document Metadatas
		props.put("dc:title", "");
		// Dossier Metadatas  
		props.put("dos:nuid", "");
		props.put("dos:titre", "");
		props.put("dos:auteur", "");
		props.put("dos:creation", "");
		props.put("dos:modif", "");
		props.put("dos:complement", "");
		props.put("dos:motscles", "");
		props.put("dos:racine", "");
		return props;	
	}
	
	/**
	 * Méthode de récupération des métadonnées par défaut d'un document numérique
	 * @return
	 */
	public static Properties getDefaultMetadatasDocNumerique() {
		Properties props = new Properties();
		// Document Metadatas
		props.put("clc:titre", "");
		props.put("clc:titres", "");
		props.put("clc:type", "");
		props.put("clc:auteurdoc", "");
		props.put("clc:auteursdoc", "");
		props.put("clc:auteurdepot", "");
		props.put("clc:contributeurs", "");
		props.put("clc:creation", "");
		props.put("clc:depot", "");
		props.put("clc:modif", "");
		props.put("clc:parution", "");
		props.put("clc:parutions", "");
		props.put("clc:etat", "");
		props.put("clc:source", "");
		props.put("clc:localisation", "");
		props.put("clc:complement", "");
		props.put("clc:motscles", "");
		props.put(FICHIERPRINC_CONST, "");
		props.put(FICHIERASSO_CONST, "");
		props.put("clc:image", "");
		props.put("clc:altImage", "");
		props.put("clc:visibilite", "");
		props.put("clc:mentions", "");
		props.put("cln:nxuid", "");
		props.put("cln:nxchemin", "");
		props.put("cln:nuid", "");
		props.put("cln:timbre", "");
		return props;
	}

	/**
	 * Méthode de récupération des métadonnées par défaut du type Notice Bibliographique
	 */
	public static Properties getDefaultMetadatasNoticeBib() {
		Properties props = new Properties();
		// Document Metadatas
		props.put("clc:titre", "");
		props.put("clc:titres", "");
		props.put("clc:type", "");
		props.put("clc:auteurdoc", "");
		props.put("clc:auteursdoc", "");
		props.put("clc:auteurdepot", "");
		props.put("clc:contributeurs", "");
		props.put("clc:creation", "");
		props.put("clc:depot", "");
		props.put("clc:modif", "");
		props.put("clc:parution", "");
		props.put("clc:parutions", "");
		props.put("clc:etat", "");
		props.put("clc:source", "");
		props.put("clc:localisation", "");
		props.put("clc:complement", "");
		props.put("clc:motscles", "");
		props.put(FICHIERPRINC_CONST, "");
		props.put(FICHIERASSO_CONST, "");
		props.put("clc:visibilite", "");
		props.put("clc:mentions", "");
		props.put("clp:cote", "");
		props.put("clp:modeacquis", "");
		props.put("clp:codebarre", "");
		props.put("clp:categpret", "");
		props.put("clp:communication", "");
		props.put("clp:numsource", "");
		return props;
	}
	
	
	
	
	/**
	 * Méthode de récupération des métadonnées par défaut de l'audit
	 */
	public static Properties getDefaultAuditMetadatas() {
		Properties props = new Properties();
        props.put(EVENTID_CONST, "");
        props.put(DOCUUID_CONST, "");
        props.put(EVENTDATE_CONST, "");
        props.put(REPOSITORYID_CONST, "");
        props.put("path", "");
		return props;
	}
	
	/**
	 * Méthode de récupération des métadonnées par défaut d'un exemplaire
	 * @return
	 */
	public static Properties getDefaultExplMetadatas() {
		Properties props = new Properties();
		// Document Metadatas
        props.put("clx:bibnumber", "");
        props.put("clx:parentUid", "");
        props.put("clx:v1", "");
        props.put("clx:v2", "");
        props.put("clx:v3", "");
        props.put("clx:v4", "");
        props.put("clx:v5", "");
        props.put("clx:v6", "");
        props.put("clx:v7", "");
        props.put("clx:v8", "");
        props.put("clx:v9", "");
        props.put("clx:va", "");
        props.put("clx:vb", "");
        props.put("clx:vc", "");
        props.put("clx:vd", "");
        props.put("clx:ve", "");
        props.put("clx:vf", "");
        props.put("clx:vg", "");
        props.put("clx:vh", "");
        props.put("clx:vi", "");
        props.put("clx:vj", "");
        props.put("clx:vk", "");
        props.put("clx:vl", "");
        props.put("clx:vm", "");
        props.put("clx:vn", "");
        props.put("clx:vo", "");
        props.put("clx:vp", "");
        props.put("clx:vq", "");
        props.put("clx:vr", "");
        props.put("clx:vs", "");
        props.put("clx:vt", "");
        props.put("clx:vu", "");
        props.put("clx:vv", "");
        props.put("clx:vw", "");
        props.put("clx:vx", "");
        props.put("clx:vy", "");
        props.put("clx:vz", "");
		return props;	
	}


	/**
	 * Méthode de parsing d'une date au format Date en format long
	 * @param date
	 * @return
	 */
	public static long getFormattedDate(Date date) {
		// Returns epoch milliseconds; the audit callers check for a null date before calling.
		return date.getTime();
	}
	
	/**
	 * Méthode de récupération des valeurs de métadonnées d'un document
	 * @param doc
	 * @param key
	 * @return
	 */
	public static Object getMetadataValue(DocumentModel doc, String key) {
		// Returns null both for a missing property and for a property whose value is null; callers
		// cannot tell the two apart.
		Object result = null;
		try {
			result = doc.getPropertyValue(key);
		} catch (PropertyNotFoundException e) {
			if (log.isDebugEnabled()) {
				log.debug("Propriété "+key+" non trouvée pour le document "+doc.getTitle()+" - "+doc.getId());
			}
			result = null;
		}
		return result;
	}
	
	/**
	 * Retour exception sous forme de JSON
	 * @param status
	 * @param message
	 * @return
	 */
	public static String getExceptionJSON(String status, String message) {
		CladeException cladeException = new CladeException();
		cladeException.setStatus(status);
		cladeException.setMessage(message);
		return cladeException.toString();
	}
	
	/**
	 * Retour sous la forme de JSON
	 * @param repo
	 * @param count
	 * @return
	 */
	public static String getDeletedResponseJSON(String repo, int count) {
		CladeDocuments cladeDocuments = new CladeDocuments();
		cladeDocuments.setRepository(repo);
		cladeDocuments.setCount((long)count);
		return cladeDocuments.toString();
	}
	
	/**
	 * Retour sous la forme de JSON
	 * @param metaList
	 * @param doc
	 * @param repo
	 * @return
	 */
	@SuppressWarnings("boxing")
	public static String getAuditDocumentJSON(Properties metaList, DocumentModel doc, String repo) {
		CladeAudit cladeAudit = new CladeAudit();
		Map<String, Object> mapAudits = null;
		cladeAudit.setRepository(repo);
		AuditReader reader = Framework.getService(AuditReader.class);
		List<LogEntry> logEntries = reader.getLogEntriesFor(doc.getId(), repo);
        if (metaList == null || metaList.size() == 0) {
        	metaList = getDefaultAuditMetadatas();
        } 
        for (LogEntry lge: logEntries) {
        	// Each audit entry gets its own map, so entries share no values.
        	mapAudits = Maps.newHashMap();
        	mapAudits = getAuditMetadatas(mapAudits, lge, metaList);
        	cladeAudit.addEntry(mapAudits);
        }
        cladeAudit.setCount(logEntries.size());
        return cladeAudit.toString();
	}
	
	/**
	 * Récupération des métadonnées d'audit d'un document selon les métadonnées demandées
	 * @param mapAudits
	 * @param lge
	 * @param metaList
	 * @return
	 */
	private static Map<String, Object> getAuditMetadatas(Map<String, Object> mapAudits, LogEntry lge, Properties metaList) {
		// Only the requested keys are output, and unknown keys are ignored. Keys are matched
		// exactly as spelled, including principaleName.
		for (Map.Entry<String, String> l: metaList.entrySet()) {
    		switch (l.getKey()) {
    		case EVENTID_CONST:
    			mapAudits.put(EVENTID_CONST, lge.getEventId());
    			break;
    		case DOCUUID_CONST:
    			mapAudits.put(DOCUUID_CONST, lge.getDocUUID());
    			break;
    		case EVENTDATE_CONST:
    			// Missing event or log dates leave the key out instead of writing null.
    			if(lge.getEventDate() != null) {
    				mapAudits.put(EVENTDATE_CONST, getFormattedDate(lge.getEventDate()));
    			}
    			break;
    		case REPOSITORYID_CONST:
    			mapAudits.put(REPOSITORYID_CONST, lge.getRepositoryId());
    			break;
    		case "path":
    			mapAudits.put("path", lge.getDocPath());
    			break;
    		case "category":
    			mapAudits.put("category", lge.getCategory());
    			break;
    		case "principaleName":
    			mapAudits.put("principaleName", lge.getPrincipalName());
    			break;
    		case "docLifeCycle":
    			mapAudits.put("docLifeCycle", lge.getDocLifeCycle());
    			break;
    		case "docType":
    			mapAudits.put("docType", lge.getDocType());
    			break;
    		case "id":
    			mapAudits.put("id", lge.getId());
    			break;
    		case "comment":
    			mapAudits.put("comment", lge.getComment());
    			break;
    		case "preprocessedComment":
    			mapAudits.put("preprocessedComment", lge.getPreprocessedComment());
    			break;
    		case "logDate":
    			if(lge.getLogDate() != null) {
    				mapAudits.put("logDate", getFormattedDate(lge.getLogDate()));
    			}
    			break;
    		case "extendedInfo":
    			mapAudits.put("extendedInfo", lge.getExtendedInfos());
    			break;
    		default:
    			break;
    		}
    	}
		return mapAudits;
	}
		
	/**
	 * Retour d'un document sous la forme de JSON
	 * @param metaList
	 * @param doc
	 * @param session
	 * @return
	 */
	public static String getDocumentJSON(Properties metaList, DocumentModel doc, CoreSession session) {
		CladeDocument cladeDocument = new CladeDocument();
		Map<String, Object> mapMetas = Maps.newHashMap();
		cladeDocument.setRepository(session.getRepositoryName());
		String type = doc.getType();
		metaList = getDefaultMetadatas(metaList, type);
		// Récupération des métadonnées demandées
		addMetadatas(mapMetas, doc, metaList);
		// Ajout des métadonnées standard
		addStandardMetadatas(mapMetas, doc);
		cladeDocument.setEntry(mapMetas);
		return cladeDocument.toString();
	}

	/**
	 * Retour d'une liste de documents sous la forme de JSON
	 * @param metaList
	 * @param docs
	 * @param session
	 * @return
	 */
	public static String getDocumentsJSON(Properties metaList, DocumentModelList docs, CoreSession session) {
		return getDocumentsJSON(metaList, docs, null, session);
	}
	
	/**
	 * Retour d'une liste de documents et de leurs aggrégats sous la forme de JSON
	 * @param metaList
	 * @param docs
	 * @param aggregates
	 * @param session
	 * @return
	 */
	@SuppressWarnings("boxing")
	public static String getDocumentsJSON(Properties metaList, DocumentModelList docs, Map<String, Aggregate<? extends Bucket>> aggregates, CoreSession session) {
		CladeDocuments documents = new CladeDocuments();
		Properties metaListDoc = null;
		documents.setRepository(session.getRepositoryName());
		// count is the total number of matches across all pages, countPage only the documents in
		// this page.
		documents.setCount(docs.totalSize());
		documents.setCountPage(docs.size());
		
		for (DocumentModel doc : docs) {
			String type = doc.getType();
			Map<String, Object> mapMetas = Maps.newHashMap();
			// Defaults are chosen per document, so when metaList is null or empty, a mixed list
			// gets each type's own default fields; a non-empty metaList applies unchanged to every
			// type.
			metaListDoc = getDefaultMetadatas(metaList, type);
			// Récupération des métadonnées demandées
			addMetadatas(mapMetas, doc, metaListDoc);
			// Ajout des métadonnées standard
			addStandardMetadatas(mapMetas, doc);
			documents.addEntry(mapMetas);
		}
		
	    // Récupération des aggrégats
	    if (log.isDebugEnabled()) {
	    	log.debug("Récupération de la liste des aggrégats");
	    }
	    if (aggregates != null) {
		    for (Map.Entry<String, Aggregate<? extends Bucket>> entry: aggregates.entrySet()) {
		    	HashMap<Object, Object> mapAggregates = Maps.newHashMap();
		        String key = entry.getKey();
		        if (log.isDebugEnabled()) {
		        	log.debug(" - Clé de l'aggrégat : "+key);
		        }
		        // The aggregate name goes under "term" and each kept bucket key maps to its
		        // document count in the same map.
		        if (!Strings.isNullOrEmpty(key)) {
		        	// Key contient le libellé de l'aggregat
		        	mapAggregates.put("term", key);
		        	Aggregate<? extends Bucket> agg = aggregates.get(key);
		        	Iterator<? extends Bucket> itBucket = agg.getBuckets().iterator();
		        	boolean found = false;
		        	while (itBucket.hasNext()) {
		        		Bucket bucket = itBucket.next();
		        		if (log.isDebugEnabled()) {
				        	log.debug(" - Bucket de l'aggrégat : "+key);
				        }
		        		// Buckets with a null or empty key or a zero count are dropped, and an
		        		// aggregate with no remaining bucket is not added at all.
		        		if (bucket != null && !Strings.isNullOrEmpty(bucket.getKey()) && bucket.getDocCount() > 0) {
		        			if (log.isDebugEnabled()) {
					        	log.debug(" - Clé de la Bucket : "+bucket.getKey()+"");
					        	log.debug(" - Compteur de la Bucket : "+bucket.getDocCount()+"");
					        }
		        			mapAggregates.put(formatJSONKey(bucket.getKey()), bucket.getDocCount());
		    		        found = true;
		        		}
		        	}
		        	if (found) {
		        		if (log.isDebugEnabled()) {
		        			log.debug(" - Ajout de la Map d'aggrégat : "+mapAggregates);
		        		}
		        		documents.addAggregate(mapAggregates);
		        	}
		        }
		    }
	    }
		
		return documents.toString();
	}
	
	/**
	 * Méthode de traitement des clés contenant des "[" ou des "{" en format JSON
	 * @param key
	 * @return
	 */
	private static Object formatJSONKey(String key) {
		// A bucket key wrapped in matching [ ] or { } gets a leading space so that json-lib does
		// not parse it as a JSON array or object, e.g. "[a]" becomes " [a]"; "[a" is left
		// unchanged.
		if ((key.startsWith("[") && key.endsWith("]")) || (key.startsWith("{") && key.endsWith("}"))){
			key = " " + key;
		}
		return key;
	}
	
	/**
	 * Retour d'une liste d'exemplaires sous la forme de JSON
	 * @param explBibs
	 * @param session
	 * @return
	 */
	@SuppressWarnings("boxing")
	public static String getExemplairesJSON(DocumentModelList explBibs, CoreSession session) {
		CladeExemplaires exemplaires = new CladeExemplaires();
		exemplaires.setRepository(session.getRepositoryName());
		exemplaires.setCount(explBibs.totalSize());
		exemplaires.setCountPage((long) explBibs.size());
		CladeExemplaire clexpl;
		for (DocumentModel explBib : explBibs) {
			Map<String, Object> mapMetas = Maps.newHashMap();
			// Exemplaires always use the fixed clx field list, and no standard metadata such as
			// uid or path is added.
			Properties metaListDoc = getDefaultExplMetadatas();
			addMetadatas(mapMetas, explBib, metaListDoc);
			clexpl = new CladeExemplaire(mapMetas);
			exemplaires.addEntry(clexpl);
		}	
		return exemplaires.toString();
	}
	
	/**
	 * Retour des droits d'un document sous la forme de JSON
	 * @param doc
	 * @param session
	 * @return
	 */
	public static String getACLJSON(DocumentModel doc, CoreSession session) {
		String aclName;
		String aceUsername;
		String acePermission;
		CladeAcl cladeAcl = new CladeAcl();
		StringBuilder buffer = new StringBuilder();
		cladeAcl.setRepository(session.getRepositoryName());
		cladeAcl.setUid(doc.getId());
		ACL[] acls = doc.getACP().getACLs();
		for (ACL acl : acls) {
			aclName = acl.getName();
			buffer.append("ACL : " + aclName + "\n");
			ACE[] aces = acl.getACEs();
			// Keyed by username, so a later ACE for the same user in one ACL overwrites the
			// earlier one in the JSON, while the log buffer still lists both.
			Map<String, String> aceMap = Maps.newHashMap();
			for (ACE ace : aces) {
				aceUsername = ace.getUsername();
				acePermission = ace.getPermission();
				buffer.append(" - ACE : " + aceUsername + ":" + acePermission + "\n");
				aceMap.put(aceUsername, acePermission);
			}
			cladeAcl.addAclEntry(aclName, aceMap);
		}
		if (log.isInfoEnabled()) {
			log.info("Récupération des droits du document " + doc.getName() + " [" + doc.getType() + "]\n" + buffer.toString());
		}
		return cladeAcl.toString();
	}
	
	/**
	 * Méthode de retour du nombre de documents sous la forme de JSON
	 * @param repo
	 * @param count
	 * @param countF
	 * @return
	 */
	public static String getNbDocsResponseJSON(String repo, int count, int countF) {
		CladeDocuments cladeDocuments = new CladeDocuments();
		cladeDocuments.setRepository(repo);
		cladeDocuments.setCountF(countF);
		// countD is what remains after countF, e.g. count 12 and countF 5 give countD 7.
		cladeDocuments.setCountD(count - countF);
		return cladeDocuments.toString();
	}
	
	
	/**
	 * Méthode de récupération du nombre d'éléments selon la requête sous la forme de JSON
	 * @param repo
	 * @param count
	 * @return
	 */
	public static String getCountDocsResponseJSON(String repo, long count) {
		CladeCountDocuments cladeCountDocuments = new CladeCountDocuments();
		cladeCountDocuments.setRepository(repo);
		cladeCountDocuments.setCount(count);
		return cladeCountDocuments.toString();
	}
	
	/**
	 * Retour sous la forme de JSON
	 * @param docs
	 * @param metaname
	 * @param max
	 * @param session
	 * @return
	 */
	@SuppressWarnings("boxing")
	public static String getAutocompletionMetadataJSON(DocumentModelList docs, String metaname, Integer max, CoreSession session) {
		CladeMetadatas cladeMetadatas = new CladeMetadatas();
		cladeMetadatas.setRepository(session.getRepositoryName());
		List<String> listValues = Lists.newArrayList();
		String metaValue;
		int count = 0;
		DocumentModel doc;
		// A null max, or one larger than the list, means all documents; e.g. with 10 documents,
		// max 3 returns 3 values and max 20 returns 10. A negative max returns none.
		if(max==null || max > docs.size()) {
			max = docs.size();
		}
		while(count<max) {
			doc = docs.get(count);
			metaValue = doc.getPropertyValue(metaname).toString();
			listValues.add(metaValue);
			count++;
		}
		cladeMetadatas.setCount(count);
		cladeMetadatas.setEntries(listValues);
		return cladeMetadatas.toString();
	}
	
	/**
	 * Méthode de formatage d'une réponse basique sous forme de JSON
	 * @return
	 */
	public static String getResponseForGenericType(String msg) {
		JSONObject entity = new JSONObject();
        entity.put("MESSAGE", msg);
        return entity.toString();
	}
	
	/**
	 * Ajout des métadonnées standard au map
	 * @param mapMetas
	 * @param doc
	 */
	public static void addStandardMetadatas(Map<String, Object> mapMetas, DocumentModel doc) {
		// Called after the requested metadata, so these keys overwrite any requested property of
		// the same name, such as path or type.
		mapMetas.put("uid", doc.getId());
		mapMetas.put("path", doc.getPathAsString());
		mapMetas.put("type", doc.getType());
		mapMetas.put("parentRef", doc.getParentRef().toString());
		// Built as "major.minor"; e.g. 1 and 2 give "1.2", and a document without version fields
		// gives "0.0".
		mapMetas.put("version", getMajor(doc) + "." + getMinor(doc));
		mapMetas.put("isProxy", doc.isProxy());
	}
	
	/**
	 * Récupération des métadonnées d'un document selon les métadonnées demandées
	 * @param mapMetas
	 * @param doc
	 * @param metaListDoc
	 */
	@SuppressWarnings("unchecked")
	private static void addMetadatas(Map<String, Object> mapMetas, DocumentModel doc, Properties metaListDoc) {
		Map<String, Object> map = null;
		List<Map<String, Object>> listMap = null;
		LoginContext loginContext = null;
		CoreSession session = null;
		try {
			// Ouverture d'un session en mode Administrator
			loginContext = Framework.loginAsUser("Administrator");
			session = NuxeoHelper.getSession();
			for (Map.Entry<String, String> m: metaListDoc.entrySet()) {
				Object obj = getMetadataValue(doc, m.getKey());
				// A null value normally skips the key, but cln:espace is never read from the
				// document: it is computed below, so it must get past this check even when the
				// property itself is absent.
				if (obj != null || "cln:espace".equals(m.getKey())) {
					if (obj instanceof GregorianCalendar) {
						GregorianCalendar greg = (GregorianCalendar) doc.getPropertyValue(m.getKey());
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
						Date date = greg.getTime();
						log.fatal(">>> DATE "+m.getKey()+" = "+sdf.format(date));
						// Dates are output as epoch milliseconds, e.g. 1970-01-01T00:00:01Z
						// becomes 1000.
						mapMetas.put(m.getKey(), getFormattedDate(date));
			    	} else if (m.getKey().equals(FICHIERPRINC_CONST)) {
						map = (Map<String, Object>) doc.getPropertyValue(FICHIERPRINC_CONST);
						// The file map is included only if it holds a contenu blob; getFiles
						// rewrites that map in place, so the JSON carries the blob digest rather
						// than the Blob.
						if (getFiles(map)) {
							mapMetas.put(FICHIERPRINC_CONST, map);
						}
			    	} else if (m.getKey().equals(FICHIERASSO_CONST)) {
						listMap = (List<Map<String, Object>>) doc.getPropertyValue(FICHIERASSO_CONST);
						// The list is included only if it is non-empty and every entry holds a
						// contenu blob.
						if (getFilesFromList(listMap)) {
							mapMetas.put(FICHIERASSO_CONST, listMap);
						}
			    	} else if (m.getKey().equals("esc:image")) {
						map = (Map<String, Object>) doc.getPropertyValue("esc:image");
						if (getFiles(map)) {
							mapMetas.put("esc:image", map);
						}
			    	} else if (m.getKey().equals("clc:image")) {
						map = (Map<String, Object>) doc.getPropertyValue("clc:image");
						if (getFiles(map)) {
							mapMetas.put("clc:image", map);
						}
			    	} else if (m.getKey().equals("clp:image")) {
						map = (Map<String, Object>) doc.getPropertyValue("clp:image");
						if (getFiles(map)) {
							mapMetas.put("clp:image", map);
						}
					} else if (m.getKey().equals("cln:espace") && "DocNumerique".equals(doc.getType())) {
						DocumentModel espaceCapi = NuxeoHelper.getDocumentEspace(session, doc);
				        if (espaceCapi != null) {
				        	if (log.isDebugEnabled()) {
				        		log.debug("Ajout de l'index cln:espace : "+espaceCapi.getTitle()+" au document "+doc.getTitle());
				        	}
				        	mapMetas.put("cln:espace", espaceCapi.getTitle());
				        }
					} else {
						try {
							mapMetas.put(m.getKey(), doc.getPropertyValue(m.getKey()));
						} catch (PropertyNotFoundException e) {
							if (log.isDebugEnabled()) {
								log.debug("La métadonnée "+m.getKey()+" n'existe pas pour le document "+doc.getTitle());
							}
						}
					}
				}
			}	
		} catch (LoginException lex) {
			log.error("Erreur de login sous le compte Administrator");
		} finally {
			// Fermeture de la session ouverte sous le compte Administrator
			if (loginContext != null) {
				try {
					loginContext.logout();
				} catch (LoginException lox) {
					log.error("Erreur de logout sous le compte Administrator");
				}
			}
			if (session != null) {
				session.close();
			}
		}
	}
	
	
	/**
	 * Méthode de traitement des fichiers d'un document
	 * @param map
	 * @return
	 */
	private static boolean getFiles(Map<String, Object> map) {
		boolean mapValid = true;
		// Recuperation du blob et mise à jour du wrapper
		if (map.get(CONTENU_CONST) != null) {
			Blob contenu = (Blob) map.get(CONTENU_CONST);
			// The three-argument replace swaps the value only while the key is still mapped to
			// this same Blob.
			map.replace(CONTENU_CONST, contenu , contenu.getDigest());
		} else {
			mapValid = false;
		}
		return mapValid;
	}
	/**
	 * Méthode de traitement des fichiers d'une liste de fichiers
	 * @param listMap
	 * @return
	 */
	private static boolean getFilesFromList(List<Map<String, Object>> listMap) {
		// Starts at false so an empty list is reported as having no files.
		boolean isListMapValid = false;
		for (Map<String, Object> fileMap : listMap) {
			if (!getFiles(fileMap)) {
				// Stops at the first entry without contenu; entries before it have already had
				// their blob replaced by a digest.
				return false;
			} else {
				isListMapValid = true;
			}
		}
		return isListMapValid;
	}
	
	/**
	 * Méthode de récupération des versions majeures
	 * @param doc
	 * @return
	 */
	public static long getMajor(DocumentModel doc) {
		return getVersion(doc, "uid:major_version");
	}
	
	/**
	 * Méthode de récupération des versions mineures
	 * @param doc
	 * @return
	 */
	public static long getMinor(DocumentModel doc) {
		return getVersion(doc, "uid:minor_version");
	}
	
	/**
	 * Méthode de récupération du numéro de version d'un document
	 * @param doc
	 * @param prop
	 * @return
	 */
	public static long getVersion(DocumentModel doc, String prop) {
		long version;
		try {
			Object propVal = doc.getPropertyValue(prop);
			// Any value that is not a Long, null included, counts as version 0, as does a missing
			// property.
			if (!(propVal instanceof Long)) {
				version = 0;
			} else {
				version = (Long) propVal;
			}
		} catch (PropertyNotFoundException e) {
			log.error("La propriété " + prop + " n'est pas disponible pour le document " + doc.getTitle());
			version = 0;
		}
		return version;
	}

	
	/**
	 * Retour du fil d'Ariane sous la forme de JSON
	 * @param docsList
	 * @param session
	 * @return
	 */
	public static String getBreadcrumbJSON(DocumentModelList docsList, CoreSession session) {
		CladeBreadcrumb breadcrumb = new CladeBreadcrumb();
		breadcrumb.setRepository(session.getRepositoryName());
		for (DocumentModel doc : docsList) {
			Map<String, Object> mapMetas = Maps.newHashMap();
			mapMetas.put("uid", doc.getId());
			mapMetas.put("titre", doc.getTitle());
			mapMetas.put("type", doc.getType());
			breadcrumb.addEntry(mapMetas);
		}		
		return breadcrumb.toString();
	}
	
	/**
	 * Retour sous la forme de JSON
	 * @param listTypes
	 * @param session
	 * @return
	 */
	public static String getGenericTypeJSON(DocumentModelList listTypes, CoreSession session) {
		CladeType cladeType = new CladeType();
		cladeType.setRepository(session.getRepositoryName());
		//Ajout du nombre d'éléments
		cladeType.setCount(listTypes.size());
		//Boucle sur la liste des types génériques
		for (DocumentModel doc : listTypes) {
			Map<String, Object> mapMetas = Maps.newHashMap();
			mapMetas.put("cft:type", doc.getPropertyValue("cft:type"));
			mapMetas.put("cft:portal", doc.getPropertyValue("cft:portal"));
			mapMetas.put("cft:mapping", doc.getPropertyValue("cft:mapping"));			
			cladeType.addEntry(mapMetas);
		}		
		return cladeType.toString();
	}
	
	/**
	 * Retour sous la forme de JSON
	 * @param session
	 * @param versionMajor
	 * @param versionMinor
	 * @param versionBuildNumber
	 * @return
	 */
	public static String getVersionJSON(CoreSession session, String versionMajor, String versionMinor, String versionBuildNumber) {
		CladeVersion cladeVersion = new CladeVersion();
		cladeVersion.setRepository(session.getRepositoryName());
		cladeVersion.setVersionMajor(versionMajor);
		cladeVersion.setVersionMinor(versionMinor);
		cladeVersion.setVersionBuildNumber(versionBuildNumber);
		return cladeVersion.toString();
	}

	
	/**
	 * Retour sous la forme de JSON
	 * @param espaces
	 * @param session
	 * @return
	 */
	public static String getEspaceCapiJSON(List<DocumentModel> espaces, CoreSession session) {
		// Only the first espace in the given list order is flagged as original, so callers must
		// put it first.
		Boolean first = true;
		CladeEspacesCapi cladeEspacesCapi = new CladeEspacesCapi();
		cladeEspacesCapi.setRepository(session.getRepositoryName());
		cladeEspacesCapi.setCount(espaces.size());
		for (DocumentModel espace : espaces) {
			CladeEspaceCapi cladeEspaceCapi = new CladeEspaceCapi();
			cladeEspaceCapi.setId(espace.getId());
			cladeEspaceCapi.setPath(espace.getPathAsString());
			cladeEspaceCapi.setTitle((String) espace.getPropertyValue("dos:titre"));
			if (first) {
				cladeEspaceCapi.setOriginal(true);
				first = false;
			} else {
				cladeEspaceCapi.setOriginal(false);
			}
			cladeEspacesCapi.addEspace(cladeEspaceCapi);
		}
		return cladeEspacesCapi.toString();
	}
}
