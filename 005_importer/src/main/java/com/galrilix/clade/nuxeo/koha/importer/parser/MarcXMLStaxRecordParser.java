/*
 * Parses a MARCXML file with a StAX event reader, building one NoticeBean per record and
 * collecting the Properties each bean produces. The constructor derives a Koha URL from the file
 * name and asks KohaMappingSingleton for default portals, which every bean of the file receives.
 * In parseMetadata, tagName, codeName and inSubField carry the current datafield and subfield
 * between events. Text inside a subfield goes to the bean under tag$code, except in 995, where
 * each field's subfields are gathered into one Properties and handed to the bean when the field
 * closes. Control field 001 gives biblionumber, and the 210/214 indicators become indicator
 * properties.
 */
package com.galrilix.clade.nuxeo.koha.importer.parser;

import com.galrilix.clade.nuxeo.koha.importer.beans.NoticeBean;
import com.galrilix.clade.nuxeo.koha.importer.utils.KohaMappingSingleton;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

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
public class MarcXMLStaxRecordParser {

    /**
     * fichier marcxml extrait
     */
    private File metadataFile;

    private static final Log log = LogFactory.getLog(MarcXMLStaxRecordParser.class);

    private static final String SUBFIELD_SEP = "$";

    /**
     * Looked up once per file in the constructor and shared by every NoticeBean this parser
     * creates.
     */
    private List<String> defPortails;

    /**
     * Constructeur
     * @param metadataFile
     */
    public MarcXMLStaxRecordParser(File metadataFile){
        this.metadataFile = metadataFile;

        String url = getUrlFromFileName(metadataFile.getName());
        defPortails = KohaMappingSingleton.getInstance().getPortailByUrl(url);
        log.info("Portails par défaut des notices : " + defPortails + " url : " + url);
    }

    /**
     * Event-based parse; each record may add several Properties through getNoticeProperties. On a
     * missing file an empty list is returned; a read or XML error is thrown as an
     * IllegalStateException, so that the caller keeps the file.
     */
    public List<Properties> parseMetadata() {
        // liste des notices en metadonnes
        // unpacked
        List<Properties> propsList 	  = Lists.newArrayList();
        Properties explProps = null;

        try (FileInputStream in = new FileInputStream(metadataFile.getPath())) {
            XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
            // Coalescing delivers each subfield's text as one CHARACTERS event, so it is stored
            // once rather than in pieces.
            xmlInputFactory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
            xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            XMLEventReader reader = xmlInputFactory.createXMLEventReader(in);

            NoticeBean noticeBean = null;
            String tagName = null;
            String codeName = null;
            boolean inSubField = false;
            XMLEvent event;

            while (reader.hasNext()) {
                event = reader.nextEvent();

                switch (event.getEventType()) {
                    case XMLStreamConstants.START_ELEMENT:
                        StartElement startElement = event.asStartElement();
                        String elementName = startElement.getName().getLocalPart();

                        if ("record".equals(elementName)) {
                            // A new bean per record means indicators and 995 blocks never carry
                            // over from the previous record.
                            noticeBean = new NoticeBean(defPortails);
                        }

                        if ("controlfield".equals(elementName)) {
                            Attribute tag = startElement.getAttributeByName(QName.valueOf("tag"));
                            if (tag != null) {
                                if ("001".equals(tag.getValue())) {
                                    // Takes the event right after the 001 start tag as its text.
                                    // If that event is not text, for example an empty element, no
                                    // biblionumber is stored.
                                    event = reader.nextEvent();
                                    if (event.getEventType() == XMLEvent.CHARACTERS) {
                                        Characters chars = event.asCharacters();
                                        noticeBean.addDataProperty("biblionumber", chars.getData());
                                    }
                                }
                            }
                        }

                        if ("datafield".equals(elementName)) {
                            Attribute tag = startElement.getAttributeByName(QName.valueOf("tag"));
                            tagName = tag.getValue();

                            // ind1, ind2 and tag are read without a null check, so every datafield
                            // must carry all three attributes.
                            Attribute ind1 = startElement.getAttributeByName(QName.valueOf("ind1"));
                            String ind1Val = ind1.getValue();

                            Attribute ind2 = startElement.getAttributeByName(QName.valueOf("ind2"));
                            String ind2Val = ind2.getValue();

                            // On teste si l'attribut tag est 995
                            if (tagName.equals("995")) {
                                // si nous avons une expl , on ajoute un nouveau bloc
                                explProps  = new Properties();
                            }

                            if (tagName.equals("210") || tagName.equals("214")) {
                                // Indicators are trimmed, so a blank indicator is stored as an
                                // empty string.
                                noticeBean.addIndProperty(tagName +SUBFIELD_SEP +"ind1", ind1Val.trim());
                                noticeBean.addIndProperty(tagName +SUBFIELD_SEP +"ind2", ind2Val.trim());
                            }
                        }

                        if ("subfield".equals(elementName)) {
                            inSubField = true;
                            Attribute code = startElement.getAttributeByName(QName.valueOf("code"));
                            codeName = code.getValue();
                        }

                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        EndElement endElement = event.asEndElement();
                        elementName = endElement.getName().getLocalPart();

                        if ("record".equals(elementName)) {
                            propsList.addAll(noticeBean.getNoticeProperties());
                        }

                        // tagName still holds this datafield's tag at its end, because subfields
                        // do not change it.
                        if ("datafield".equals(elementName) && tagName.equals("995")) {
                            noticeBean.addExplProperty(explProps);
                        }

                        if ("subfield".equals(elementName)) {
                            inSubField = false;
                        }

                        break;
                    case XMLStreamConstants.CHARACTERS:
                        Characters chars = event.asCharacters();

                        // Skips whitespace-only text and text outside a subfield. This also drops
                        // the leader and every control field other than 001, whose text was
                        // already taken.
                        if (chars.getData().trim().length() == 0 || !inSubField) {
                            // Les contenus vides ou hors d'un sous champ ne sont pas pris en compte
                            break;
                        }

                        if (!tagName.equals("995")) {
                            noticeBean.addDataProperty(tagName + "$" + codeName, chars.getData());
                        } else {
                            // A 995 subfield b is stored as vb after encodeValue. A code repeated
                            // within one 995 field overwrites the earlier value, because the
                            // block's keys are unique.
                            explProps.put("v" + codeName,  NoticeBean.encodeValue(chars.getData()));
                        }
                        break;

                }
            }
            reader.close();
        } catch (FileNotFoundException e) {
            log.error("Le fichier MarcXML " + metadataFile.getName() + " est introuvable");
        } catch (IOException | XMLStreamException e) {
            throw new IllegalStateException("Erreur de parsing du fichier MarcXML " + metadataFile.getName(), e);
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
}
