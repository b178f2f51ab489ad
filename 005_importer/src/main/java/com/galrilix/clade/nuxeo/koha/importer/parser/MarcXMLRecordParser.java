/*
 * Parses a MARCXML file into one Properties per record, using a StAX cursor. parseMetadata walks
 * the events and hands each one to a helper. manageSubfield names the key for the coming text,
 * manageCharacters stores that text, and manageEndElement closes 995 blocks, indicator lists and
 * records. The current tag, the built key, the record's Properties and the 995 and indicator lists
 * are local to parseMetadata and passed between the helpers. manageEndElement hands back a fresh
 * Properties after each record. Subfields are stored under tag$code, with repeated keys joined by
 * @; control field 001 goes under biblionumber and other control fields under misc. 995 blocks are
 * serialized into mxml:expl and the 210/214 indicators into mxml:ind.
 */
package com.galrilix.clade.nuxeo.koha.importer.parser;

import com.galrilix.clade.nuxeo.koha.importer.utils.KohaMappingSingleton;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import net.sf.json.JSONArray;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Vérifier s'il n'y a pas de sous champs vides avant d'ajouter les properties
 */

/**
 * Marc XML Parser
 * 
 * 100% STAX
 *
 */
public class MarcXMLRecordParser {

    /**
     * fichier marcxml extrait
     */
    private File metadataFile;
    private KohaMappingSingleton kohaMapping;

    private static final Log log = LogFactory.getLog(MarcXMLRecordParser.class);

    /**
     * Joins a tag and a subfield code into a key, for example 200$a, and a tag and an indicator
     * name, for example 210$ind1.
     */
    private static final String SUBFIELD_SEP = "$";

    /**
     * Constructeur
     * @param kohaMapping
     * @param metadataFile
     */
    public MarcXMLRecordParser(KohaMappingSingleton kohaMapping, File metadataFile){
        this.metadataFile = metadataFile;
        this.kohaMapping  = kohaMapping;
    }


    /**
     * Any exception during reading is logged, not thrown. The list then holds only the records
     * whose end tag was reached before the failure, and is empty if the file cannot be opened.
     */
    public List<Properties> parseMetadata() {
        // liste des notices en metadonnes
        // unpacked
        List<Properties> propsList 	  = Lists.newArrayList();
        Properties props 		  = new Properties();
        List<List<Properties>> explList = Lists.newArrayList();
        List<Properties> explProps = Lists.newArrayList();
        List<Properties> indProps 	  = Lists.newArrayList();

        // holds the concatenated content value
        String currentContent = null;

        // The reader decodes as UTF-8 whatever the XML declaration says, because the parser
        // receives characters and not bytes.
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(metadataFile),Charset.forName("UTF-8"))) {
            XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
            // Coalescing delivers each text node as a single CHARACTERS event. Without it, a split
            // 995 value would become several entries, and a split ordinary value would be joined
            // with @.
            xmlInputFactory.setProperty("javax.xml.stream.isCoalescing", true);
            // External entities are not resolved while reading the file.
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(in);

            // init
            String tag = null;
            String tagBuilt = null;
            Properties ind1 = new Properties();
            Properties ind2= new Properties();


            while (xmlStreamReader.hasNext()) {
                // Cursor style: the current event is read here and the reader advances at the end
                // of the loop. The initial START_DOCUMENT therefore falls into the default branch
                // and is logged.
                int eventType = xmlStreamReader.getEventType();

                switch (eventType) {
                case XMLStreamConstants.START_ELEMENT:

                    String startElement = xmlStreamReader.getLocalName();

                    // Reset per record, so "mxml:expl" holds only this record's 995 blocks and
                    // "mxml:ind" only its indicators, and the leader is not taken for the previous
                    // record's last field.
                    if(startElement.equals("record")){
                        explList = Lists.newArrayList();
                        indProps = Lists.newArrayList();
                        ind1 = new Properties();
                        ind2 = new Properties();
                        tag = null;
                    }

                    if (startElement.equals("datafield")) {
                        // on teste si l'attribut tag est 995
                        tag = xmlStreamReader.getAttributeValue(0);

                        if (tag.equals("995")) {
                            // si nous avons une expl , on ajouter un nouveau bloc
                            explProps  = Lists.newArrayList();
                        }else if (tag.equals("210") || tag.equals("214")) {
                            // The second and third attributes are taken as ind1 and ind2, so this
                            // relies on the tag, ind1, ind2 attribute order.
                            ind1.setProperty(tag +SUBFIELD_SEP +"ind1", xmlStreamReader.getAttributeValue(1));
                            ind2.setProperty(tag +SUBFIELD_SEP +"ind2", xmlStreamReader.getAttributeValue(2));
                            // The two indicator Properties are added only once per record; later
                            // 210/214 fields update them in place. A record with both tags yields
                            // [{210$ind1=.., 214$ind1=..}, {210$ind2=.., 214$ind2=..}], and a
                            // second 210 overwrites the first one's values.
                            if (indProps.isEmpty()) {
                                indProps.add(ind1);
                                indProps.add(ind2);
                            }
                        }
                    }
                    if (startElement.equals("controlfield")) {
                        tag = xmlStreamReader.getAttributeValue(0);
                    }
                    // Runs for every start element; the key changes only on subfield and
                    // controlfield, and otherwise the previous key is kept.
                    tagBuilt = manageSubfield(startElement, xmlStreamReader, tagBuilt, tag);

                    break;

                case XMLStreamConstants.END_ELEMENT:
                    String endElement = xmlStreamReader.getLocalName();
                    props = manageEndElement(endElement, props, propsList, explList, explProps, tag, indProps);
                    break;

                case XMLStreamConstants.CHARACTERS:
                    // Trimming turns whitespace between elements into an empty string, which
                    // manageCharacters ignores.
                    String content = xmlStreamReader.getText().trim();
                    currentContent = manageCharacters(tag, content, tagBuilt, explProps, props, currentContent);
                    break;

                default:
                    if(log.isInfoEnabled()){
                        log.info("Evenement de parsing XML inconnu : " + eventType);
                    }
                    break;
                }
                xmlStreamReader.next();
            }
            xmlStreamReader.close();
        } catch (Exception e) {
            log.error("Erreur de parsing du fichier MarcXML " + metadataFile.getName(), e);
        }



        if (log.isDebugEnabled()) {
            log.debug("Extraction de la liste des propriétés du fichier MarcXML "+metadataFile.getName()+" : \n"+ propsList);
        }
        return propsList;
    }

    /**
     * @param propsList
     */
    @SuppressWarnings("unused")
    private List<Properties> dispatchNotices(List<Properties> propsList) {

        HashMap<String, Properties> noticeMap = Maps.newHashMap();

        String fileName = metadataFile.getName() + "_tmp";
        String defUrl = getUrlFromFileName(fileName);
        kohaMapping.getPortailByUrl(defUrl);

        // On récupère les informations d'exemplaires de l'ensemble des notices
        for (Properties props : propsList) {
            String explData = (String)props.get("mxml:expl");
            System.out.println(">>> explData : " + explData);

            if (!Strings.isNullOrEmpty(explData)) {
                JSONArray.fromObject(explData);
                String[] explList = StringUtils.split(explData, ", {");
                for (String expl:explList) {
                    System.out.println(">>> EXPL : " + expl);

                    int startIndex = expl.indexOf("{b=");
                    if (startIndex != -1) {
                        String tmp = expl.substring(startIndex+3);
                        System.out.println(">>> TMP1 : " + tmp);
                        int endIndex = tmp.indexOf("}");
                        String bibName = tmp.substring(0, endIndex);
                        System.out.println(">>> bibName : " + bibName);

                        if (noticeMap.containsKey(bibName)) {

                        }
                    }
                }
            } else {
                System.out.println(">>> EXPL : " + explData);
            }
        }

        return propsList;
    }

    /**
     * @param fileName
     * @return
     */
    private String getUrlFromFileName(String fileName) {
        String urlKoha = fileName.replace(".marcxml", "");
        urlKoha = urlKoha.replace("_tmp", "");
        urlKoha = urlKoha.replace("http_", "http://");
        urlKoha = urlKoha.replace("https_", "https://");

        return urlKoha;
    }

    /**
     * @param startElement
     * @param xmlStreamReader
     * @param tagBuilt
     * @param tag
     * @return
     */
    private String manageSubfield(String startElement, XMLStreamReader xmlStreamReader, String tagBuilt,
            String tag) {
        // sous champs
        if (startElement.equals("subfield") && xmlStreamReader.getAttributeCount() > 0) {
            for (int i=0; i < xmlStreamReader.getAttributeCount(); i++) {
                if(tag.equals("995")){
                    tagBuilt = xmlStreamReader.getAttributeValue(i);
                }else{
                    tagBuilt = tag + SUBFIELD_SEP + xmlStreamReader.getAttributeValue(i);
                }
            }
        }
        // champ de contrôle
        if (startElement.equals("controlfield") && xmlStreamReader.getAttributeCount() > 0) {
            // Every control field other than 001 shares the misc key, so their texts are joined
            // with @ in manageCharacters.
            if (tag.equals("001")) {
                tagBuilt = "biblionumber";
            } else {
                tagBuilt = "misc";
            }
        }
        return tagBuilt;
    }

    /**
     * @param endElement
     * @param props
     * @param propsList
     * @param explList
     * @param explProps
     * @param tag
     * @param indProps
     * @return props
     */
    private Properties manageEndElement(String endElement, Properties props, List<Properties> propsList, List<List<Properties>> explList, List<Properties> explProps, String tag,List<Properties> indProps) {
        // si on arrive à la fin d'un record, on ajoute les props à la liste
        if (endElement.equals("record")) {
            if(log.isInfoEnabled()){
                log.info("Traitement de l'entrée MarXML de biblionumber : " + props.get("biblionumber"));
            }

            // On ajoute les propriétés d'un enregistrement MarcXML
            propsList.add(props);
            props = new Properties(); // clean
        } else if (endElement.equals("datafield") && tag.equals("995")) {
            // fin d'une expl, on rempli la liste
            explList.add(explProps);
            props.setProperty("mxml:expl",explList.toString());
        } else if (endElement.equals("datafield") && (tag.equals("210") || tag.equals("214"))) {
            // mxml:ind is rewritten at the end of each 210 or 214 field from the shared indicator
            // list.
            props.setProperty("mxml:ind",indProps.toString());
        }
        return props;
    }

    /**
     * @param tag
     * @param content
     * @param tagBuilt
     * @param explProps
     * @param props
     * @param currentContent
     * @return
     */
    private String manageCharacters(String tag, String content, String tagBuilt,  List<Properties> explProps, Properties props, String currentContent) {
        if (tag != null && !content.isEmpty()) {
            if (tag.equals("995")) {
                // init d'un nouvelle properties pour la liste des expl
                Properties explProp = new Properties();
                explProp.setProperty(tagBuilt, content);
                // il faut la remettre dans le bon bloc
                explProps.add(explProp);
            } else {
                // concatenation des valeurs si deux champs ou sous champs ont le meme nom
                if (props.get(tagBuilt) != null) {
                    currentContent = props.getProperty(tagBuilt) + "@" + content;
                } else {
                    currentContent = content;
                }

                props.setProperty(tagBuilt, currentContent);
            }
        }
        return currentContent;
    }

}
