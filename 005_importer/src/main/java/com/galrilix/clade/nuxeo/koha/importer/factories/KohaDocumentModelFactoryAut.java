/*
 * Builds Nuxeo documents for authority records that come from an import source. Folder nodes
 * become documents titled with the node name. For a leaf node, the blob's file name is turned into
 * a Koha URL, and that URL is mapped to a list of portals. For each portal with a known space
 * path, the method looks for an existing document with the same bibnumber under that path, or
 * makes a new model. It then fills in the marcxml data, the derived cladecommon and clc fields and
 * the indicator properties, and either creates or saves the document. The document handled last is
 * returned, or null when none was handled.
 */
package com.galrilix.clade.nuxeo.koha.importer.factories;

import com.galrilix.clade.nuxeo.koha.importer.utils.KohaMappingSingleton;
import com.galrilix.clade.nuxeo.koha.importer.utils.PotailBibSingleton;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.ecm.core.api.Blob;
import org.nuxeo.ecm.core.api.CoreSession;
import org.nuxeo.ecm.core.api.DocumentModel;
import org.nuxeo.ecm.core.api.DocumentModelList;
import org.nuxeo.ecm.core.api.blobholder.BlobHolder;
import org.nuxeo.ecm.core.query.sql.NXQL;
import org.nuxeo.ecm.platform.importer.factories.AbstractDocumentModelFactory;
import org.nuxeo.ecm.platform.importer.source.SourceNode;

/**
 * Construit le modèle de document des notices d'autorité.
 */
public class KohaDocumentModelFactoryAut extends AbstractDocumentModelFactory {

	private static final Log log = LogFactory.getLog(KohaDocumentModelFactoryAut.class);

	/**
	 * Optional keys in the blob holder's properties; they override the document type and add
	 * facets.
	 */
	public static final String DOCTYPE_KEY_NAME = "ecm:primaryType";

	public static final String FACETS_KEY_NAME = "ecm:mixinTypes";


	private static final String CLADE_COMMON_CONST = "cladecommon";
	private static final String VALUE_CONST = "value";

	protected String folderishType;

	protected String leafType;

	public KohaDocumentModelFactoryAut() {
		// Defaults are folder type "EspaceBib" and leaf type "NoticeAut".
		this("EspaceBib", "NoticeAut");
	}


	public KohaDocumentModelFactoryAut(String folderishType, String leafType) {
		this.folderishType = folderishType;
		this.leafType = leafType;
	}


	@Override
	public DocumentModel createFolderishNode(CoreSession session, DocumentModel parent, SourceNode node) throws IOException {

		String name = getValidNameFromFileName(node.getName());

		BlobHolder bh = node.getBlobHolder();
		String folderishTypeToUse = getDocTypeToUse(bh);
		if (folderishTypeToUse == null) {
			folderishTypeToUse = folderishType;
		}

		List<String> facets = getFacetsToUse(bh);

		DocumentModel doc = session.createDocumentModel(parent.getPathAsString(), name, folderishTypeToUse);

		for (String facet : facets) {
			doc.addFacet(facet);
		}

		// The title keeps the raw node name, while the path segment uses the cleaned name from
		// getValidNameFromFileName.
		doc.setProperty("dublincore", "title", node.getName());

		// The document is persisted first, and only then are the blob holder's properties applied
		// to the stored document.
		doc = session.createDocument(doc);

		if (bh != null) {
			doc = this.setDocumentProperties(session, bh.getProperties(), doc);
		}

		return doc;
	}

	@Override
	public DocumentModel createLeafNode(CoreSession session, DocumentModel parent, SourceNode node) throws IOException {

		return defaultCreateLeafNode(session, parent, node);
	}

	@SuppressWarnings("unchecked")
	protected DocumentModel defaultCreateLeafNode(CoreSession session, DocumentModel parent, SourceNode node) throws IOException {

		Date start = new Date();
		// Reset on each portal pass, since one portal may find an existing notice and the next may
		// not.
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

		KohaMappingSingleton instance = KohaMappingSingleton.getInstance();

		// Without a blob there is no file name to derive the URL from, so no document is built.
		if (blob == null) {
			log.error("Pas de fichier d'entrée d'import NoticeAut");
			return null;
		}else {
			String url = getUrlFromFileName(blob.getFilename());
			List<String> portails = instance.getPortailByUrl(url);

			if((portails == null) || portails.isEmpty()){
				log.fatal("Aucun portail défini pour l'URL " + url);
				return null;
			}
			else {

				if(log.isInfoEnabled()){
					log.info("Import des notices d'autorité vers les portails : " + portails);
				}

				// Overwritten on each portal pass, so only the last portal's document is returned;
				// it stays null if every portal is skipped.
				DocumentModel doc = null;

				for(String portail : portails){
					if(!Strings.isNullOrEmpty(portail)) {

						if(log.isInfoEnabled()){
							log.info("Traitement vers le portail : " + portail);
						}
						String parentPath = PotailBibSingleton.getInstance().getPathByPortail(portail);

						if(Strings.isNullOrEmpty(parentPath)){
							log.fatal("Aucun espace bibliographique n'est associé au portail");
							continue;
						}

						// Keeps the part before the first "@", because NoticeBean joins repeated
						// fields with "@": "123@456" gives "123".
						String bibNumber = getBibNumber((String)props.get("biblionumber"));
						String name = "NoticeAut-" + bibNumber;

						// An empty bibnumber returns null here, so a new model is created.
						doc = getNotice(session, parentPath, leafTypeToUse, bibNumber);

						if (doc == null) {
							doc = session.createDocumentModel(parentPath, name, leafTypeToUse);
							newDoc = true;

							if(log.isInfoEnabled()){
								log.info("Création du document : " + doc.getTitle() + "[" + doc.getId() + "] Path : " + doc.getPathAsString());
							}
						}
						else {
							newDoc = false;
						}

						// Facets are added on existing documents as well as new ones.
						List<String> facets = getFacetsToUse(bh);

						for (String facet : facets) {
							doc.addFacet(facet);
						}

						doc.setPropertyValue("clp:bibnumber", bibNumber);

						if(props != null){
							/* MARC XML */
							ArrayList<Map<String, Object>> dataList = getDataMap(props, bibNumber);
							doc.setProperty("marcxml", "data", dataList);
							extractMarcXMLData(dataList, doc);

							/* Indicateurs */
							ArrayList<Map<String, Object>> indList = new KohaDocumentModelFactoryBib().getDataInd(props, doc);
							extractMarcXMLInd(indList, doc);
						}

                        // New models must go through createDocument to exist in the repository;
                        // documents that already exist are saved instead.
                        if(newDoc){
                            doc = session.createDocument(doc);
                            if(log.isInfoEnabled()){
                                log.info("Import de la notice " +  doc.getTitle() + " [" + doc.getType() + "] avec biblionumber " + bibNumber);
                            }
                        }
                        else{
                            doc = session.saveDocument(doc);
                            if(log.isInfoEnabled()){
                                log.info("Mise à jour de la notice " +  doc.getTitle() + " [" + doc.getType() + "] avec biblionumber " + bibNumber);
                            }
                        }

						if(log.isDebugEnabled()){
							Date end = new Date();
							// start is set once per call, so for later portals the time also
							// covers the portals handled before.
							log.debug("Temps d'import NoticeAut #" + bibNumber + " sous le portail " + portail + " : " + (end.getTime() - start.getTime()) + "ms");
						}

					}
				}
				return doc;
			}
		}
	}



	/*
	 *
	 *
	 * UTILITIES
	 *
	 *
	 */


	private String getBibNumber(String biblionumber){
		String bibNumer = biblionumber;
		// A null input stays null, and input without "@" is returned unchanged.
		int index = bibNumer == null ? -1 : bibNumer.indexOf('@');

		if(index != -1){
			bibNumer = bibNumer.substring(0,index);
		}

		return bibNumer;
	}

	private String getUrlFromFileName(String fileName) {

		// Each replace removes or rewrites every occurrence, not only the first.
		String urlKoha = fileName.replace(".marcxml","");
		urlKoha = urlKoha.replace("_tmp","");
		urlKoha = urlKoha.replace("http_","http://");
		urlKoha = urlKoha.replace("https_","https://");

		return urlKoha;
	}

	private void extractMarcXMLData(ArrayList<Map<String, Object>> dataList, DocumentModel doc) {

		List<String> themList = Lists.newArrayList();
		List<String> entPersonList = Lists.newArrayList();
		List<String> entOrgaList = Lists.newArrayList();
		List<String> entLieuList = Lists.newArrayList();

		for (Map<String, Object> d : dataList) {

			String key = (String) d.get("key");
			String val = (String) d.get("value");

			// Keys are matched by substring in the order 250, 200, 215, 210, and the first match
			// wins. A key such as "200$a" therefore fills the person list and also sets clc:titre
			// below.
			if(key.contains("250")) themList.add(val);
			else if(key.contains("200")) entPersonList.add(val);
			else if(key.contains("215")) entLieuList.add(val);
			else if(key.contains("210")) entOrgaList.add(val);

            /* Metadonnees marcxml*/
			if("200$a".equals(key)) doc.setPropertyValue("clc:titre", val);
			if("200$f".equals(key)) doc.setPropertyValue("clc:auteurdoc", val);
			if("300$a".equals(key)) doc.setPropertyValue("clc:complement", val);
		}

		// The lists replace any earlier values, so an updated notice keeps only the current
		// record's entries.
		doc.setProperty(CLADE_COMMON_CONST, "thematique", themList);
		doc.setProperty(CLADE_COMMON_CONST, "entlieux", entLieuList);
		doc.setProperty(CLADE_COMMON_CONST, "entorga", entOrgaList);
		doc.setProperty(CLADE_COMMON_CONST, "entperson", entPersonList);

	}

	private void extractMarcXMLInd(ArrayList<Map<String, Object>> indList, DocumentModel doc) {

		for(Map<String, Object> indMap : indList) {
			indMap.forEach((k, v) -> {
				String key = k.toString();
				// Each key must contain a "$". A key "x$y" becomes the marcxml property "y-x"; a
				// key without "$" has no second part and throws.
				String[] keyParts = key.split("\\$");
				doc.setProperty("marcxml", keyParts[1] + "-" + keyParts[0], v);
			});
		}
	}

	private DocumentModel getNotice(CoreSession session, String espacePath, String leafTypeToUse,String bibNumber ){

		DocumentModel notice = null;
		if(!Strings.isNullOrEmpty(bibNumber)){
			StringBuffer query = new StringBuffer();

			query.append("SELECT * FROM ");
			query.append(leafTypeToUse);
			query.append(" WHERE clp:bibnumber = ");
			// Both values are escaped as NXQL string literals before being put into the query.
			query.append(NXQL.escapeString(bibNumber));
            query.append(" AND ");
			query.append(" ecm:path STARTSWITH ");
			query.append(NXQL.escapeString(espacePath));
			query.append(" AND ");
			// Hidden documents, checked-in versions and deleted documents are excluded, so only a
			// live working copy can be updated.
			query.append("ecm:mixinType != 'HiddenInNavigation' AND ecm:isCheckedInVersion = 0 AND ecm:currentLifeCycleState != 'deleted'");

			DocumentModelList ret = session.query(query.toString());

			if(log.isInfoEnabled()){
				log.info("Requête de recherche de l'existence de la Notice " + query.toString());
			}

			if(ret.isEmpty()){
				if(log.isInfoEnabled()){
					log.info("Pas de notice existante pour le biblionumber " + bibNumber );
				}
			}
			else {
				// When several notices match, the first one the query returns is used.
				notice = ret.get(0);
				if(log.isInfoEnabled()){
					log.info("Récupération du document " + notice.getId() + " pour le biblionumber " + bibNumber );
				}
			}
		}
		else {
			log.error("Aucun champ biblionumber pour la notice courante");
		}

		return notice;
	}

	protected ArrayList<Map<String, Object>> getDataMap(Map<String, Serializable> props, String bibNumber){

		ArrayList<Map<String, Object>> dataList = Lists.newArrayList();

		for (Map.Entry prop : props.entrySet()) {
			// Items and indicators are left out because they are stored elsewhere and not as plain
			// data fields.
			if(!prop.getKey().equals("mxml:expl") && !prop.getKey().equals("mxml:ind")){
				Map<String, Object> dataMap = Maps.newHashMap();
				dataMap.put("key", prop.getKey());
				if (prop.getValue() instanceof String) {
					// The stored biblionumber is the value already cut at "@", not the raw joined
					// string.
					if(prop.getKey().equals("biblionumber")) dataMap.put(VALUE_CONST, bibNumber);
					else dataMap.put(VALUE_CONST, prop.getValue());
				}
				else {
					log.error("La valeur " + prop.getKey() + " n'est pas de type String");
				}
				// A value that is not a String is still listed, but with its key only.
				dataList.add(dataMap);
			}

		}

		return dataList;
	}

	@SuppressWarnings("unchecked")
	protected ArrayList<Map<String, Object>> getDataInd(Map<String, Serializable> props, DocumentModel doc){

		ArrayList<Map<String, Object>> indList = Lists.newArrayList();

		for (Map.Entry prop : props.entrySet()) {
			if(prop.getKey().equals("mxml:ind")){
				Map<String, Object> indMap = null;
				String fulldata = prop.getValue().toString();
				// Parses the toString form of a list of maps. "[{a=1}, {b=2}]" loses its outer
				// brackets, splits on "]" into one part, and loses the leading "{". It then splits
				// on "}" into "a=1" and ", {b=2", strips the brace prefixes, and gives one map
				// {a=1, b=2}.
				fulldata = fulldata.substring(1, fulldata.length()-1);
				String[] arrParts = fulldata.split("]");

				for(String part : arrParts) {

					part = part.substring(1, part.length());
					indMap = Maps.newHashMap();
					String[] propParts = part.split("}");

					for(String p : propParts) {
						String p2 = p.replace(", {", "");
						p2 = p2.replace(" {","{");
						p2 = p2.replace("[{", "");
						p2 = p2.replace("{", "");

						String[] values = p2.split("=");

						// A piece with more than one "=" splits into more than two values and is
						// dropped without a message.
						if(values.length == 2) {
							if(log.isInfoEnabled()){
								log.info("Prise en charge de la donnée d'exemplaire : " + values[0] + " = " + values[1]);
							}
							if(Strings.isNullOrEmpty(values[0]) && Strings.isNullOrEmpty(values[1])) {
								log.error("Valeurs nulles pour la donnée d'exemplaire : " + values[0]);
							}
							else {
								indMap.put(values[0].trim(), values[1]);
							}

						} else if(values.length == 1) {
							if(log.isInfoEnabled()){
								log.info("Pas de valeur pour la donnée d'exemplaire : " + values[0]);
							}

						}
					}
					indList.add(indMap);
				}
			}
		}
		return indList;
	}

	/**
	 * Get the doc type from the properties map.
	 */
	protected String getDocTypeToUse(BlobHolder inBH) {
		String type = null;
		if (inBH != null) {
			Map<String, Serializable> props = inBH.getProperties();
			if (props != null) {
				type = (String) props.get(DOCTYPE_KEY_NAME);
				// An empty type counts as absent, so the caller falls back to its configured type.
				if (type != null && type.isEmpty()) {
					type = null;
				}
			}
		}
		return type;
	}

	/**
	 * Get the facet types from the properties map.
	 */
	@SuppressWarnings("unchecked")
	protected List<String> getFacetsToUse(BlobHolder inBH) {
		if (inBH != null) {
			Map<String, Serializable> props = inBH.getProperties();
			if (props != null) {
				Serializable ob = props.get(FACETS_KEY_NAME);
				// A single string gives a one-element list when it is not blank; any other
				// non-null value is cast to a list of names.
				if (ob instanceof String) {
					String facet = (String) ob;
					if (StringUtils.isNotBlank(facet)) {
						return Collections.singletonList(facet);
					}
				} else if (ob != null) {
					return (List<String>) ob;
				}
			}
		}
		// Callers loop over the result, so a missing entry gives an empty list rather than null.
		return Collections.emptyList();
	}

	/*
	 *
	 *
	 * SETTERS
	 *
	 *
	 */
	/**
	 * @param folderishType The folderishType to set.
	 */
	public void setFolderishType(String folderishType) {
		this.folderishType = folderishType;
	}

	/**
	 * @param leafType The leafType to set.
	 */
	public void setLeafType(String leafType) {
		this.leafType = leafType;
	}
}
