/*
 * Imports bibliographic records into a Nuxeo repository from importer source nodes, whose blob
 * holder supplies flat properties: MARC-style keys such as "200$a", plus "portails",
 * "biblionumber", "mxml:expl" and "mxml:ind". For each listed portal, leaf creation finds the
 * portal's space through PotailBibSingleton and searches it with an NXQL query for a record with
 * the same bibnumber. If none is found, it builds a new one in a sub-folder named by the bibnumber
 * modulo 100. It then fills the marcxml and common metadata from the parsed property lists,
 * creates or saves the document, and rebuilds its ExplBib children. Folder nodes get the node name
 * as title, and their holder properties are applied after creation. The document type and facets
 * can be overridden per node by the "ecm:primaryType" and "ecm:mixinTypes" properties.
 */
package com.galrilix.clade.nuxeo.koha.importer.factories;

import com.galrilix.clade.nuxeo.koha.importer.beans.NoticeBean;
import com.galrilix.clade.nuxeo.koha.importer.utils.KohaMappingSingleton;
import com.galrilix.clade.nuxeo.koha.importer.utils.PotailBibSingleton;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.automation.core.util.StringList;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.DocumentNotFoundException;
import org.nuxeo.ecm.core.api.blobholder.BlobHolder;
import org.nuxeo.ecm.platform.importer.factories.AbstractDocumentModelFactory;
import org.nuxeo.ecm.platform.importer.source.SourceNode;

/**
 * Factory for the platform importer; the no-argument constructor defaults to EspaceBib folders and
 * NoticeBib leaves, which the two-argument constructor or the setters can replace.
 */
public class KohaDocumentModelFactoryBib extends AbstractDocumentModelFactory {
	
	
	private static final Log log = LogFactory.getLog(KohaDocumentModelFactoryBib.class);

	/**
	 * Property key read by getDocTypeToUse to override the document type for a single node.
	 */
	public static final String DOCTYPE_KEY_NAME = "ecm:primaryType";

    /**
     * Property key read by getFacetsToUse; its value may be a single string or a list of strings.
     */
    public static final String FACETS_KEY_NAME = "ecm:mixinTypes";
    
    /**
     * Schema name used with setProperty for the thematique and entity lists filled in
     * extractMarcXMLData.
     */
    private static final String CLADE_COMMON_CONST = "cladecommon";
    
    /**
     * Map key holding the MARC key (for example "200$a") in each entry built by getDataMap.
     */
    private static final String KEY = "key";
    
    /**
     * Map key holding the raw string value in each entry built by getDataMap.
     */
    private static final String VALUE = "value";
    

    protected String folderishType;

    protected String leafType;

    public KohaDocumentModelFactoryBib() {
        this("EspaceBib", "NoticeBib");
    }

    public KohaDocumentModelFactoryBib(String folderishType, String leafType) {
        this.folderishType = folderishType;
        this.leafType = leafType;
    }
    
    /**
     * Uses the holder's type if given, else folderishType; the title is set before createDocument
     * so it is persisted, and the holder properties are applied only once the document exists.
     */
    public DocumentModel createFolderishNode(CoreSession session,
            DocumentModel parent, SourceNode node) throws IOException {
        String name = getValidNameFromFileName(node.getName());

        BlobHolder bh = node.getBlobHolder();
        String folderishTypeToUse = getDocTypeToUse(bh);
        if (folderishTypeToUse == null) {
            folderishTypeToUse = this.folderishType;
        }

        List<String> facets = getFacetsToUse(bh);

        DocumentModel doc = session.createDocumentModel(parent.getPathAsString(), name,
                folderishTypeToUse);
        for (String facet : facets) {
            doc.addFacet(facet);
        }

        doc.setProperty("dublincore", "title", node.getName());

        doc = session.createDocument(doc);

        if (bh != null) {
            doc = setDocumentProperties(session, bh.getProperties(), doc);
        }
        return doc;
    }
    
    public DocumentModel createLeafNode(CoreSession session,
            DocumentModel parent, SourceNode node) throws IOException {
        return defaultCreateLeafNode(session, parent, node);
    }
    
    /**
     * Processes each portal in turn and returns the document of the last portal handled. It
     * returns null when there is no blob, when "portails" is empty, or when no portal maps to a
     * space.
     */
    protected DocumentModel defaultCreateLeafNode(CoreSession session,
            DocumentModel parent, SourceNode node) throws IOException {

        // Taken once, so each portal's debug timing is cumulative since the method started, not
        // per portal.
        Date start = new Date();
        Boolean newDoc = true;
    	Blob blob = null;
        Map<String, Serializable> props = null;
        String leafTypeToUse = leafType;
        BlobHolder bh = node.getBlobHolder();
        if (bh != null) {
            blob = bh.getBlob();
            props = bh.getProperties();
            String bhType = getDocTypeToUse(bh);
            if (bhType != null) {
                leafTypeToUse = bhType;
            }
        }

        // The returned instance is not used here; the call only obtains the mapping singleton.
        KohaMappingSingleton.getInstance();
        DocumentModel doc = null;
        // A node without a blob produces no document, even though only the holder properties are
        // read afterwards.
        if (blob == null) {
        	log.error("Pas de fichier d'entrée d'import NoticeBib");
        	return null;
        }

		// props is non-null here because a non-null blob implies a non-null holder.
		String portails = (String) props.get("portails");
		if(Strings.isNullOrEmpty(portails)) {
			log.fatal("Aucun portail défini pour la notice");
			return null;
		}if(log.isInfoEnabled()) {
			log.info("Import des notices bibliographiques vers les portails : "+portails);
		}
		// Example: "[P1, P2,]" loses its brackets and splits into "P1", " P2" and ""; trimming
		// gives P1 and P2, and the empty entry is skipped.
		String[] portailsList = portails.replace("[", "").replace("]", "").split(",");
		for (String portail:portailsList) {
			portail = portail.trim();
			if(Strings.isNullOrEmpty(portail)) {
				continue;
			}
			if(log.isInfoEnabled()) {
				log.info("Traitement vers le portail : "+portail);
			}
			// A portal without a mapped space is logged and skipped, and the remaining portals are
			// still processed.
			String parentPath = PotailBibSingleton.getInstance().getPathByPortail(portail);
			if(Strings.isNullOrEmpty(parentPath)) {
				log.fatal("Aucun espace bibliographique n'est associé au portail");
				continue;
			}
			// The bibnumber is parsed with Integer.parseInt when the storage folder is computed,
			// so a non-numeric value throws NumberFormatException there.
			final String bibNumber = (String) props.get("biblionumber");
			final String name = "NoticeBib-"+bibNumber;
			

			// The lookup is limited to this portal's space, so the same bibnumber gives a separate
			// document in each portal.
			doc = this.getNotice(session, parentPath, leafTypeToUse, bibNumber);
			// Création du document NoticeBib si le document n'existe pas
			if (doc == null) {
				newDoc = true;
				// Example: bibnumber 12345 under space /a/b gives the storage path /a/b/45.
				String storagePath = getStorageDossierPath(session, parentPath, portail, bibNumber);
				doc = session.createDocumentModel(storagePath, name,leafTypeToUse);
				if(log.isInfoEnabled()) {
					log.info("Création du document : "+doc.getTitle()+"["+doc.getId()+"] Path : "+doc.getPathAsString());
				}
			} else {
				newDoc = false;
			}
			// Facets are added to both new and existing documents on every import.
			List<String> facets = getFacetsToUse(bh);
			for (String facet : facets) {
				doc.addFacet(facet);
			}
			doc.setPropertyValue("clp:bibnumber", bibNumber);

			ArrayList<Map<String, Object>> dataList = null;
			ArrayList<Map<String, Object>> expList = null;
			ArrayList<Map<String, Object>> indList = null;
			if (props != null) {
				// The same props are parsed again for each portal, because each portal has its own
				// document.
				dataList = getDataMap(props, doc);
				expList = getDataExpl(props, doc);
				doc.setProperty("marcxml", "data", dataList);
				// marcxml:expl is written only when items exist, so an empty list does not clear a
				// stored value.
				if (expList!=null && !expList.isEmpty()) {
					log.fatal(">>> ExplList : "+expList);
					doc.setProperty("marcxml", "expl", expList);
				}
				
				// Must run before extractMarcXMLExpl, which appends the 801$b source written here
				// to the item sources in clc:source.
				extractMarcXMLData(dataList, doc, bibNumber);
				extractMarcXMLExpl(expList, doc, bibNumber);
				
				indList = getDataInd(props, doc);
				extractMarcXMLInd(indList, doc, bibNumber);
			}
			
			if (newDoc) {
				try {
					// If the storage folder is missing, createDocument throws
					// DocumentNotFoundException and the catch block below builds the folder.
					doc = session.createDocument(doc);
				} catch (DocumentNotFoundException e) {
					//Le dossier de stockage n'existe pas encore : création puis nouvel essai
					final int number = Integer.parseInt(bibNumber);
					// Same modulo as getStorageDossierPath, so the new "Dossier" folder matches
					// the path the notice was modelled under before creation is retried once.
					final String modulo = String.valueOf(number % 100);
					DocumentModel dossier = session.createDocumentModel(parentPath, modulo, "Dossier");
					dossier.setPropertyValue("dc:title", modulo);
					dossier.setPropertyValue("dos:titre", modulo);
					dossier.setPropertyValue("clb:portail", portail);
					dossier = session.createDocument(dossier);
					doc = session.createDocument(doc);
				}
				if(log.isInfoEnabled()) {
					log.info("Import de la notice "+doc.getTitle()+" ["+doc.getType()+"] avec biblionumber "+bibNumber);
				}
			} else {
				doc = session.saveDocument(doc);
				if(log.isInfoEnabled()) {
					log.info("Mise à jour de la notice "+doc.getTitle()+" ["+doc.getType()+"] avec biblionumber "+bibNumber);
				}
			}
			// Runs after create or save, so the notice has an id and a path for its ExplBib
			// children.
			this.createExplBib(session, doc, bibNumber, expList);
			if(log.isDebugEnabled()) {
				Date end = new Date();
				log.debug("Temps d'import NoticeBib #"+bibNumber+" sous le portail "+portail+" : "+(end.getTime()-start.getTime())+"ms");
			}
		}
        return doc;
    }
    /**
     * Buckets notices into at most 100 sub-folders for non-negative numbers: 7 gives "7", 1200
     * gives "0".
     */
    private String getStorageDossierPath(CoreSession session, String parentPath, String portail, String bibNumber) {
		final int number = Integer.parseInt(bibNumber);
		final String modulo = String.valueOf(number % 100);
		return parentPath+"/"+modulo;
	}
	/**
	 * Removes all existing children, then creates one ExplBib per item, named bibNumber-n with n
	 * counting from 1. Example: two items for 12345 give 12345-1 and 12345-2. Each item key k is
	 * written as property clx:k.
	 */
	private void createExplBib(CoreSession session, DocumentModel noticeBib, String bibNumber, List<Map<String, Object>> expList) {
		//Remise à 0 des exemplaires
		session.removeChildren(noticeBib.getRef());
		String path = noticeBib.getPathAsString();
		int explNumber = 1;
		for(Map<String, Object> expMap : expList) {
			DocumentModel explBib = session.createDocumentModel(path, bibNumber+"-"+explNumber, "ExplBib");
			explBib.setPropertyValue("dc:title", bibNumber+"-"+explNumber);
			explBib.setPropertyValue("clx:bibnumber", bibNumber);
			explBib.setPropertyValue("clx:parentUid", noticeBib.getId());
			explNumber++;
			
			Iterator<String> itKey = expMap.keySet().iterator();
			while(itKey.hasNext()) {
				String key = itKey.next();
				explBib.setPropertyValue("clx:"+key, (Serializable) expMap.get(key));
			}
			session.createDocument(explBib);
		}
	}
	private String getUrlFromFileName(String fileName) {
		String urlKoha = fileName.replace(".marcxml", "");
		urlKoha = urlKoha.replace("_tmp", "");
		urlKoha = urlKoha.replace("http_", "http://");
		urlKoha = urlKoha.replace("https_", "https://");
		return urlKoha;
	}

	/**
	 * Gathers the distinct vo, vb, ve and vk values of all items into etat, source, localisation
	 * and cote. A list is written only when it is non-empty, so otherwise existing values are
	 * kept.
	 */
	private void extractMarcXMLExpl(ArrayList<Map<String, Object>> expList, DocumentModel doc, String bibNumber) {
		StringList etats = new StringList();
		StringList sources = new StringList();
		StringList localisations = new StringList();
		StringList cotes = new StringList();
		for(Map<String, Object> expMap : expList) {
			if(expMap.get("vo")!=null && !etats.contains(expMap.get("vo").toString())) {
				etats.add(expMap.get("vo").toString());
			}
			if(expMap.get("vb")!=null && !sources.contains(expMap.get("vb").toString())) {
				sources.add(expMap.get("vb").toString());
			}
			if(expMap.get("ve")!=null && !localisations.contains(expMap.get("ve").toString())) {
				localisations.add(expMap.get("ve").toString());
			}
			if(expMap.get("vk")!=null && !cotes.contains(expMap.get("vk").toString())) {
				cotes.add(expMap.get("vk").toString());
			}
		}
		if(!etats.isEmpty()) {
			doc.setPropertyValue("clc:etat", etats);
		}
		if(!sources.isEmpty()) {
			//Concaténation avec la source 801$b
			String[] initSource = (String[]) doc.getPropertyValue("clc:source");
			if(initSource!=null && initSource.length>0) {
				sources.add(initSource[0]);
			}
			doc.setPropertyValue("clc:source", sources);
		}
		if(!localisations.isEmpty()) {
			doc.setPropertyValue("clc:localisation", localisations);
		}
		if(!cotes.isEmpty()) {
			doc.setPropertyValue("clp:cote", cotes);
		}
	}
	/**
	 * Alimente les métadonnées du document à partir des données marcxml
	 * @param dataList
	 * @param doc
	 */
	private void extractMarcXMLData(ArrayList<Map<String, Object>> dataList, DocumentModel doc, String bibNumber) {
		List<String> themList = Lists.newArrayList();
		List<String> entPersonList = Lists.newArrayList();
		List<String> entOrgaList = Lists.newArrayList();
		List<String> entLieuList = Lists.newArrayList();
		StringList motscles = new StringList();
		// Classification uses substring checks on the whole key, so every subfield counts (for
		// example "606$x" goes to thematique), and the first matching branch wins.
		for(Map<String, Object> d : dataList) {
			final String key = (String) d.get(KEY); 
			final String val = (String) d.get(VALUE);
			if(key.contains("607") || key.contains("617")) {
				//Nom de lieu 
				entLieuList.add(val);
			} else if(key.contains("600") || key.contains("602")) {
				//Nom de personne - Nom de collectif
				entPersonList.add(val);
			} else if(key.contains("604") || key.contains("605") || key.contains("606")) {
				//Nom commun
				themList.add(val);
			} else if(key.contains("601")) {
				//Nom d'organisme
				entOrgaList.add(val);
			}
			//200 Zone Titre et indication de responsabilite
			if("200$a".equals(key)) {
				// If a key repeats, the last occurrence wins, because each match overwrites the
				// single-valued property.
				doc.setPropertyValue("clc:titre", val);
			}
			if("200$f".equals(key)) {
				doc.setPropertyValue("clc:auteurdoc", val);
			}
			//801$b - Source d'origine
			if("801$b".equals(key)) {
				StringList sources = new StringList();
				sources.add(val);
				doc.setPropertyValue("clc:source", sources);
			}
			if("300$a".equals(key)) {
				doc.setPropertyValue("clc:complement", val);
			}
			//Mots-clés issus des sous-champs $a des zones 60x
			if(key.startsWith("60") && key.endsWith("$a")) {
				if(!motscles.contains(val)) {
					motscles.add(val); 
				}
			}
			if("100$a".equals(key)) {
				//100$a : les 8 premiers caractères sont une date au format AAAAMMJJ
				try {
					// The first eight characters are parsed with the pattern yyyyMMdd, and the
					// date is stored as a GregorianCalendar; a ParseException is logged and the
					// date is left unset.
					String dateParution = val.substring(0, 8);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					Date time = sdf.parse(dateParution);
					GregorianCalendar cal = new GregorianCalendar();
					cal.setTime(time);
					doc.setPropertyValue("clc:parution",cal);
				} catch (ParseException e) {
					log.error("Erreur de récupération de la date de parution de la notice "+bibNumber+" : "+val);
				}
			}
		}
		// The entity and theme lists are always written, even when empty, so an update replaces
		// earlier values; keywords are written only when some were found.
		doc.setProperty(CLADE_COMMON_CONST, "thematique", themList);
		doc.setProperty(CLADE_COMMON_CONST, "entlieux", entLieuList);		
		doc.setProperty(CLADE_COMMON_CONST, "entorga", entOrgaList);		
		doc.setProperty(CLADE_COMMON_CONST, "entperson", entPersonList);
		if(!motscles.isEmpty()) {
			doc.setPropertyValue("clc:motscles", motscles);
		}
	}

	/**
	 * Alimente les indicateurs du schéma marcxml du document
	 * @param indList
	 * @param doc
	 */
	private void extractMarcXMLInd(ArrayList<Map<String, Object>> indList, DocumentModel doc, String bibNumber) {
		for(Map<String, Object> indMap : indList) {
			indMap.forEach((k,v)->{
				final String key = k.toString();
				String[] keyParts = key.split("\\$");
				doc.setProperty("marcxml", keyParts[1]+"-"+keyParts[0], v);
			});
		}
	}
    /**
     * Matches on leaf type, bibnumber and space path, and excludes hidden documents, checked-in
     * versions and deleted documents. It returns the first hit or null, and an empty bibnumber
     * also gives null, which makes the caller create a new document.
     */
    private DocumentModel getNotice(CoreSession session, String espacePath, String leafTypeToUse, String bibNumber) {
		
		DocumentModel notice = null;
		if(!Strings.isNullOrEmpty(bibNumber)) {
			StringBuffer query = new StringBuffer();
			query.append("SELECT * FROM ");
			query.append(leafTypeToUse);
			query.append(" WHERE ");
			query.append("clp:bibnumber = '");
			query.append(escapeNxql(bibNumber));
			query.append("' AND ");
			//Restriction sur l'espace du portail
			query.append(" ecm:path STARTSWITH '");
			query.append(escapeNxql(espacePath));
			query.append("' AND ");
			//Le document n'est pas "caché"
			query.append("ecm:mixinType != 'HiddenInNavigation' AND ");
			//Le document n'est pas une version archivée
			query.append("ecm:isCheckedInVersion = 0 AND ");
			//Le document n'est pas supprimé
			query.append("ecm:currentLifeCycleState != 'deleted'");
			
			DocumentModelList ret = session.query(query.toString());
			if(log.isInfoEnabled()) { 
				log.info("Requête de recherche de l'existence de la Notice "+query.toString());
			}
			if(ret.isEmpty()) {
				if(log.isInfoEnabled()) {
					log.info("Pas de notice existante pour le biblionumber "+bibNumber);
				}
			} else {
				notice = ret.get(0);
				if(log.isInfoEnabled()) {
					log.info("Récupération du document "+notice.getId()+" pour le biblionumber "+bibNumber);
				}
			}
		} else {
			log.error("Aucun champ biblionumber pour la notice courante");
		}
		return notice;
	}

	// Échappe les caractères spéciaux d'une chaîne littérale NXQL
	private static String escapeNxql(String value) {
		if(value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
    
	@SuppressWarnings("unused")
	protected ArrayList<Map<String, Object>> getDataMap(Map<String, Serializable> props, DocumentModel doc) {
    	ArrayList<Map<String, Object>> dataList = Lists.newArrayList();
		Iterator<Map.Entry<String, Serializable>> itKey = props.entrySet().iterator();
		while(itKey.hasNext()) {
			Map.Entry prop = itKey.next();
			String key = prop.getKey().toString();
			if(!key.equals("mxml:expl") && !key.equals("mxml:ind") && !key.equals("portails")) {
				Map<String, Object> dataMap = Maps.newHashMap();
				if(prop.getValue() instanceof String) {
					String value = prop.getValue().toString();
					
					dataMap.put(KEY, key);
					dataMap.put(VALUE, value);
					dataList.add(dataMap);
				} else {
					log.error("La valeur "+prop.getKey()+" n'est pas de type String");
				}
			}
		}
		return dataList;
	}
	@SuppressWarnings("unused")
	protected ArrayList<Map<String, Object>> getDataExpl(Map<String, Serializable> props, DocumentModel doc) {
    	ArrayList<Map<String, Object>> expList = Lists.newArrayList();
		Iterator<Map.Entry<String, Serializable>> itKey = props.entrySet().iterator();
		while(itKey.hasNext()) {
			Map.Entry prop = itKey.next();
			if(prop.getKey().equals("mxml:expl")) {
				Map<String, Object> expMap = null;
				/*
				 *  [{ky=A1, vk=Art Contemporain 700 .Y Tro, ve=La Cité , vo=en rayon, vo2=19640•, vb=Cobrex Cultur}, {ky=A2, vk=Art Contemporain 700 .Y Tro, ve=La Cité , vo=en rayon, vo2=19640•, vb=Cobrex Cultur}]
				 */
				String fulldata = prop.getValue().toString().replace("[", "").replace("]", "");
				String[] arrParts = StringUtils.split(fulldata, '{');
				for (String part : arrParts) {
					part = part.replace("},", "").replace("}", "").trim();
					expMap = Maps.newHashMap();
					String[] propParts = part.split(",");
					for(String p : propParts) {
						String[] values = p.split("=", 2);
						if(values.length==2) {
							if(log.isDebugEnabled()) {
								log.debug("Prise en charge de la donnée d'exemplaire : "+values[0]+" = "+values[1]);
							}
							// A pair is dropped only when both sides are empty; an empty key with
							// a value is stored under "".
							if(Strings.isNullOrEmpty(values[0]) && Strings.isNullOrEmpty(values[1])) {
								log.error("Valeurs nulles pour la donnée d'exemplaire : "+values[0]);
							} else {
								expMap.put(values[0].trim().toLowerCase(), NoticeBean.decodeValue(values[1]));
							}
						} else if(values.length==1){
							if(log.isInfoEnabled()) {
								log.info("Pas de valeur pour la donnée d'exemplaire : "+values[0]);
							}
						}
					}
					expList.add(expMap);
				}
			}
		}
		return expList;
	}
	@SuppressWarnings("unused")
	protected ArrayList<Map<String, Object>> getDataInd(Map<String, Serializable> props, DocumentModel doc) {
    	ArrayList<Map<String, Object>> indList = Lists.newArrayList();
		Iterator<Map.Entry<String, Serializable>> itKey = props.entrySet().iterator();
		while(itKey.hasNext()) {
			Map.Entry prop = itKey.next();
			if(prop.getKey().equals("mxml:ind")) {
				Map<String, Object> indMap = null;
				String fulldata = prop.getValue().toString().replace("{", "").replace("}", "");
				String[] arrParts = fulldata.split(",");
				for (String part : arrParts) {
					indMap = Maps.newHashMap();
					String[] propParts = part.split("=");
					if(propParts.length==2) {
						if(log.isDebugEnabled()) {
							log.debug("Prise en charge de la donnée d'exemplaire : "+propParts[0]+" = "+propParts[1]);
						}
						if(Strings.isNullOrEmpty(propParts[0]) && Strings.isNullOrEmpty(propParts[1])) {
							log.error("Valeurs nulles pour la donnée d'exemplaire : "+propParts[0]);
						} else {
							indMap.put(propParts[0].trim(), propParts[1]);
						}
					} else {
						if(log.isInfoEnabled()) {
							log.info("Pas de valeur pour la donnée d'exemplaire : "+propParts[0]);
						}
					}
					indList.add(indMap);
				}
			}
		}
		return indList;
	}
	/**
	 * An empty type string counts as absent, so callers fall back to folderishType or leafType.
	 */
	protected String getDocTypeToUse(BlobHolder inBH) {
        String type = null;
        if (inBH != null) {
            Map<String, Serializable> props = inBH.getProperties();
            if (props != null) {
                type = (String) props.get(DOCTYPE_KEY_NAME);
                if (type != null && type.isEmpty()) {
                    type = null;
                }
            }
        }
        return type;
    }

    /**
     * A blank string gives no facet, a single string becomes a one-element list, and any other
     * non-null value is cast to a list of strings and returned unchanged.
     */
    protected List<String> getFacetsToUse(BlobHolder inBH) {
        if (inBH != null) {
            Map<String, Serializable> props = inBH.getProperties();
            if (props != null) {
                Serializable ob = props.get(FACETS_KEY_NAME);
                if (ob instanceof String) {
                    String facet = (String) ob;
                    if (StringUtils.isNotBlank(facet)) {
                        return Collections.singletonList(facet);
                    }
                } else if (ob != null) {
                    @SuppressWarnings("unchecked")
                    List<String> facets = (List<String>) ob;
                    return facets;
                }
            }
        }
        return Collections.emptyList();
    }

    public void setFolderishType(String folderishType) {
        this.folderishType = folderishType;
    }

    public void setLeafType(String leafType) {
        this.leafType = leafType;
    }

}
