/*
 * Packages a list of files as a SEDA 2.1 transfer. createSedaManifest writes an ArchiveTransfer
 * XML manifest describing each file, and createSEDAZipFile then builds a ZIP that holds that
 * manifest at its root and copies of the files under /content/. The two calls must be made in that
 * order with the same list and manifest path, because the ZIP step moves the manifest file the
 * first step wrote. Both take their entry names from contentEntries, so each file's Uri in the
 * manifest matches where the ZIP step puts it, as long as the list is unchanged between the calls.
 */
package com.galrilix.clade.nuxeo.archive.operation.helper;

import com.google.common.hash.Hashing;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.nuxeo.runtime.api.Framework;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SedaUtils {
    /**
     * Throwing here stops instantiation even through reflection; every other member is static.
     */
    private SedaUtils() { throw new IllegalStateException("Utility class");}
    private static final Log log = LogFactory.getLog(SedaUtils.class);

    /**
     * Attribute names shared by the identifier-style elements below: MessageIdentifier,
     * ArchivalAgreement, RelatedTransferReference, TransferRequestReplyIdentifier and
     * ArchivalAgency's Identifier. Each of them gets all seven of these set to empty.
     */
    private static final String SCHEME_AGENCY_ID_CONST = "schemeAgencyID";

    private static final String SCHEME_AGENCY_NAME_CONST = "schemeAgencyName";
    private static final String SCHEME_DATA_URI_CONST = "schemeDataURI";
    private static final String SCHEME_ID_CONST = "schemeID";
    private static final String SCHEME_NAME_CONST = "schemeName";
    private static final String SCHEME_URI_CONST = "schemeURI";
    private static final String SCHEME_VERSION_ID_CONST = "schemeVersionID";
    /**
     * Set through the plain setAttribute, so the prefixed name is stored and written as given.
     */
    private static final String XML_ID_CONST = "xml:id";


    /**
     * Any failure, including writing the file, is logged and passed on to the caller. With an
     * empty list, DataObjectPackage holds only DescriptiveMetadata and ManagementMetadata.
     */
    public static void createSedaManifest(String manifestFilePath, List<Path> filesList) throws ParserConfigurationException, IOException, TransformerException {
        // The pattern yields milliseconds and a numeric zone offset such as +0100, with no colon.
        // A new instance is made per call because SimpleDateFormat keeps mutable state. It formats
        // both the message Date and each file's LastModified.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        // The tree is built only in memory, and nothing touches disk until the transform at the
        // end. A failure inside the loop therefore leaves no manifest file.
        Document docXml = dBuilder.newDocument();
        try{
            // root element
            Element rootElement = docXml.createElement("ArchiveTransfer");
            // Namespace declarations are set as ordinary attributes and serialized as written. The
            // xlink prefix is needed because Signature and OrganizationDescriptiveMetadata carry
            // xlink:href.
            rootElement.setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
            rootElement.setAttribute("xmlns", "fr:gouv:culture:archivesdefrance:seda:v2.1");
            rootElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
            docXml.appendChild(rootElement);

            //Comment
            Element commentElement = docXml.createElement("Comment");
            commentElement.appendChild(docXml.createTextNode("Export archives Nuxeo au format SEDA"));
            rootElement.appendChild(commentElement);

            //Date
            Element dateElmt = docXml.createElement("Date");
            // This is the time the manifest is generated, not the time of any file.
            Date today = new Date();
            dateElmt.appendChild(docXml.createTextNode(dateFormat.format(today)));
            dateElmt.setAttribute ("format", "ISO 8601");
            rootElement.appendChild(dateElmt);

            //MessageIdentifier
            Element msgIdentifierElmt = docXml.createElement("MessageIdentifier");
            msgIdentifierElmt.setAttribute(SCHEME_AGENCY_ID_CONST,"");
            msgIdentifierElmt.setAttribute(SCHEME_AGENCY_NAME_CONST,"");
            msgIdentifierElmt.setAttribute(SCHEME_DATA_URI_CONST,"");
            msgIdentifierElmt.setAttribute(SCHEME_ID_CONST,"");
            msgIdentifierElmt.setAttribute(SCHEME_NAME_CONST,"");
            msgIdentifierElmt.setAttribute(SCHEME_URI_CONST,"");
            msgIdentifierElmt.setAttribute(SCHEME_VERSION_ID_CONST,"");
            msgIdentifierElmt.appendChild(docXml.createTextNode(""));
            rootElement.appendChild(msgIdentifierElmt);

            //Signature
            Element signatureElmt = docXml.createElement("Signature");
            signatureElmt.setAttribute ("xlink:href",  "");
            signatureElmt.setAttribute(XML_ID_CONST,  "");
            signatureElmt.appendChild(docXml.createTextNode(""));
            rootElement.appendChild(signatureElmt);

            //ArchivalAgreement
            Element archivalAgreementElmt = docXml.createElement("ArchivalAgreement");
            archivalAgreementElmt.setAttribute(SCHEME_AGENCY_ID_CONST,  "");
            archivalAgreementElmt.setAttribute(SCHEME_AGENCY_NAME_CONST,"");
            archivalAgreementElmt.setAttribute(SCHEME_DATA_URI_CONST,"");
            archivalAgreementElmt.setAttribute(SCHEME_ID_CONST,"");
            archivalAgreementElmt.setAttribute(SCHEME_NAME_CONST,"");
            archivalAgreementElmt.setAttribute(SCHEME_URI_CONST,"");
            archivalAgreementElmt.setAttribute(SCHEME_VERSION_ID_CONST,"");
            // Fixed literal text, the same in every manifest, unlike the empty identifiers around
            // it.
            archivalAgreementElmt.appendChild(docXml.createTextNode("ArchivalAgreement0"));
            rootElement.appendChild(archivalAgreementElmt);

            //CodeListVersions
            Element codeListVersionsElmt = docXml.createElement("CodeListVersions");
            codeListVersionsElmt.setAttribute(XML_ID_CONST, "");
            codeListVersionsElmt.appendChild(docXml.createTextNode(""));
            rootElement.appendChild(codeListVersionsElmt);

            //DataObjectPackage
            Element dataObjectPackageElmt = docXml.createElement("DataObjectPackage");
            // DataObjectPackage gets an empty xml:id and then, in order, DescriptiveMetadata, one
            // BinaryDataObject per file, and ManagementMetadata after the loop.
            dataObjectPackageElmt.setAttribute(XML_ID_CONST, "");
            rootElement.appendChild(dataObjectPackageElmt);

            Element descMetaDataChild = docXml.createElement("DescriptiveMetadata");
            dataObjectPackageElmt.appendChild(descMetaDataChild);

            // counter is the file's index in filesList. It numbers the group ids and picks the
            // matching entry from contentEntries, which walked the same list in the same order.
            int counter = 0;
            List<String> entries = contentEntries(filesList);

            for (Path f: filesList) {
                // Relative paths resolve against the working directory. The File below is built
                // from the same string, so both refer to the same file.
                Path filePath = FileSystems.getDefault().getPath( f.toString()).toAbsolutePath();
                // For a path that does not exist, reading its content for the digest throws, so
                // the manifest is not written (the error is logged and passed on).
                File file = new File(f.toString());

                Element binaryDataObjectElmt = docXml.createElement("BinaryDataObject");
                dataObjectPackageElmt.appendChild(binaryDataObjectElmt);

                Element dataObjectGroupIdElmt = docXml.createElement("DataObjectGroupId");
                // Produces ID0, ID1, and so on, in list order.
                dataObjectGroupIdElmt.appendChild(docXml.createTextNode("ID"+String.valueOf(counter)));
                binaryDataObjectElmt.appendChild(dataObjectGroupIdElmt);

                Element dataObjectVersionElmt = docXml.createElement("DataObjectVersion");
                dataObjectVersionElmt.appendChild(docXml.createTextNode("BinaryMaster"));
                binaryDataObjectElmt.appendChild(dataObjectVersionElmt);

                Element uriElmt = docXml.createElement("Uri");
                // The entry path createSEDAZipFile copies the file to.
                uriElmt.appendChild(docXml.createTextNode(entries.get(counter)));
                binaryDataObjectElmt.appendChild(uriElmt);

                Element messageDigestElmt = docXml.createElement("MessageDigest");
                messageDigestElmt.setAttribute ("algorithm",  "SHA-512");
                // Reads the whole file into memory, then writes Guava's lowercase hex of the
                // SHA-512 hash. The hash is 64 bytes, so the text is 128 hex characters.
                messageDigestElmt.appendChild(docXml.createTextNode(Hashing.sha512().hashBytes(Files.readAllBytes(filePath)).toString()));
                binaryDataObjectElmt.appendChild(messageDigestElmt);

                Element sizeElmt = docXml.createElement("Size");
                // Length in bytes as a decimal string, read separately from the bytes hashed
                // above.
                sizeElmt.appendChild(docXml.createTextNode(String.valueOf(file.length())));
                binaryDataObjectElmt.appendChild(sizeElmt);

                Element fileInfoElmt = docXml.createElement("FileInfo");
                binaryDataObjectElmt.appendChild(fileInfoElmt);

                Element fileNameChild = docXml.createElement("Filename");
                // Name only, without folders. This stays the original name even when the Uri got
                // an index prefix.
                fileNameChild.appendChild(docXml.createTextNode(file.getName()));
                fileInfoElmt.appendChild(fileNameChild);

                Element lastModifiedChild = docXml.createElement("LastModified");
                // DateFormat.format(Object) accepts the long millisecond value as a Number and
                // formats it like the message Date.
                lastModifiedChild.appendChild(docXml.createTextNode(dateFormat.format(file.lastModified())));
                fileInfoElmt.appendChild(lastModifiedChild);

                // Incremented last, so the next file uses the next group id and entry.
                counter++;
            }

            // Appended after the loop so it follows every BinaryDataObject inside
            // DataObjectPackage.
            Element mgmtMetaDataChild = docXml.createElement("ManagementMetadata");
            dataObjectPackageElmt.appendChild(mgmtMetaDataChild);

            //RelatedTransferReference
            Element relatedTransferReferenceElmt = docXml.createElement("RelatedTransferReference");
            relatedTransferReferenceElmt.setAttribute(SCHEME_AGENCY_ID_CONST, "");
            relatedTransferReferenceElmt.setAttribute(SCHEME_AGENCY_NAME_CONST,"");
            relatedTransferReferenceElmt.setAttribute(SCHEME_DATA_URI_CONST,"");
            relatedTransferReferenceElmt.setAttribute(SCHEME_ID_CONST,"");
            relatedTransferReferenceElmt.setAttribute(SCHEME_NAME_CONST,"");
            relatedTransferReferenceElmt.setAttribute(SCHEME_URI_CONST,"");
            relatedTransferReferenceElmt.setAttribute(SCHEME_VERSION_ID_CONST,"");
            relatedTransferReferenceElmt.appendChild(docXml.createTextNode(""));
            // The remaining root children follow DataObjectPackage in this order:
            // RelatedTransferReference, TransferRequestReplyIdentifier, ArchivalAgency,
            // TransferringAgency.
            rootElement.appendChild(relatedTransferReferenceElmt);

            //TransferRequestReplyIdentifier
            Element transferRequestReplyIdentifierElmt = docXml.createElement("TransferRequestReplyIdentifier");
            transferRequestReplyIdentifierElmt.setAttribute(SCHEME_AGENCY_ID_CONST,"");
            transferRequestReplyIdentifierElmt.setAttribute(SCHEME_AGENCY_NAME_CONST,"");
            transferRequestReplyIdentifierElmt.setAttribute(SCHEME_DATA_URI_CONST,"");
            transferRequestReplyIdentifierElmt.setAttribute(SCHEME_ID_CONST,"");
            transferRequestReplyIdentifierElmt.setAttribute(SCHEME_NAME_CONST,"");
            transferRequestReplyIdentifierElmt.setAttribute(SCHEME_URI_CONST,"");
            transferRequestReplyIdentifierElmt.setAttribute(SCHEME_VERSION_ID_CONST,"");
            transferRequestReplyIdentifierElmt.appendChild(docXml.createTextNode(""));
            rootElement.appendChild(transferRequestReplyIdentifierElmt);

            //ArchivalAgency
            Element archivalAgencyElmt = docXml.createElement("ArchivalAgency");
            archivalAgencyElmt.setAttribute(XML_ID_CONST,"");
            // Repeats the root's default namespace as a plain attribute on this element.
            archivalAgencyElmt.setAttribute("xmlns","fr:gouv:culture:archivesdefrance:seda:v2.1");
            rootElement.appendChild(archivalAgencyElmt);

            Element identifierChild = docXml.createElement("Identifier");
            identifierChild.setAttribute(SCHEME_AGENCY_ID_CONST,"");
            identifierChild.setAttribute(SCHEME_AGENCY_NAME_CONST,"");
            identifierChild.setAttribute(SCHEME_DATA_URI_CONST,"");
            identifierChild.setAttribute(SCHEME_ID_CONST,"");
            identifierChild.setAttribute(SCHEME_NAME_CONST,"");
            identifierChild.setAttribute(SCHEME_URI_CONST,"");
            identifierChild.setAttribute(SCHEME_VERSION_ID_CONST,"");
            identifierChild.appendChild(docXml.createTextNode("{1,1}"));
            archivalAgencyElmt.appendChild(identifierChild);

            Element organizationDescriptiveMetadata = docXml.createElement("OrganizationDescriptiveMetadata");
            organizationDescriptiveMetadata.setAttribute("xlink:href","");
            organizationDescriptiveMetadata.setAttribute(XML_ID_CONST,"");
            organizationDescriptiveMetadata.appendChild(docXml.createTextNode("{0,1}"));
            archivalAgencyElmt.appendChild(organizationDescriptiveMetadata);

            //TransferringAgency
            Element transferringAgencyElmt = docXml.createElement("TransferringAgency");
            transferringAgencyElmt.setAttribute(XML_ID_CONST,"");
            rootElement.appendChild(transferringAgencyElmt);

            // Create the transform factory
            TransformerFactory transformerFactory = TransformerFactory.newInstance();

            // Protecting you from XXE Attack
            transformerFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);

            Transformer transformer = transformerFactory.newTransformer();
            // Adds line breaks and indentation to the output. The exact indent amount is left to
            // the transformer.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(docXml);
            // The manifest file at this path is created or overwritten only by the transform
            // below.
            StreamResult result = new StreamResult(new File(manifestFilePath));

            // Write the file to disk
            transformer.transform(source, result);

            // Serializes the same tree a second time, to standard output. If the file write above
            // throws, this never runs.
            StreamResult consoleResult = new StreamResult(System.out);
            transformer.transform(source, consoleResult);

        } catch (Exception e) {
            log.error(e.toString());
            // Rethrowing the caught Exception fits the narrower throws clause because the variable
            // is effectively final. Only the declared checked exceptions, or unchecked ones, can
            // arrive here.
            throw e;
        }
    }

    /**
     * Must run after createSedaManifest, because the manifest is moved into the archive and
     * removed from disk. An invalid zip name surfaces as URISyntaxException. I/O failures are
     * logged and passed on, and so is an archive of that name already in the folder.
     */
    public static void createSEDAZipFile(List<Path> filesList, String manifestFilePath, String zipFileName) throws URISyntaxException, IOException {

        // Create the ZIP file
        Map<String, String> env = new HashMap<>();
        // Folder for the ZIP, taken from the Nuxeo framework property, with /tmp/ used when the
        // property is unset.
        String exportPath = Framework.getProperty("seda.zip.export.path", "/tmp/");
        // With the default, the name a.zip gives /tmp//a.zip. Parsing it into a Path below drops
        // the doubled separator.
        exportPath += File.separator + zipFileName;

        Path zipLocation = FileSystems.getDefault().getPath(exportPath).toAbsolutePath();
        // An existing file would be opened and updated (its manifest replaced), so it is refused
        // before anything moves; "create" then makes the ZIP.
        if (Files.exists(zipLocation)) {
            throw new FileAlreadyExistsException(zipLocation.toString());
        }
        // "create" lets the zip provider make a new archive, and "encoding" sets the charset used
        // for entry names.
        env.put("create", "true");
        env.put("encoding", "UTF-8");

        URI fileUri = zipLocation.toUri();
        // Builds a jar:file: URI over the ZIP path, the form the zip file system provider accepts.
        // The URI constructor quotes characters such as spaces in the path.
        URI zipUri = new URI("jar:" + fileUri.getScheme(), fileUri.getPath(), null);
        Path manifestLocation = FileSystems.getDefault().getPath(manifestFilePath).toAbsolutePath();
        // Only the manifest's file name is kept, and it becomes the entry at the archive root.
        String filename = manifestLocation.getFileName().toString();

        // Entries are written to the ZIP file when the try block closes this file system.
        try (FileSystem zipfs = FileSystems.newFileSystem(zipUri, env)) {

            //move manifest into ZIP archive
            Files.move(manifestLocation, zipfs.getPath("/"+filename), StandardCopyOption.REPLACE_EXISTING);

            //create subdirectory content/
            Path contentPath = zipfs.getPath("content/");
            // content/ resolves against the archive root, so this is the /content folder the
            // entries below go into. Creating it first gives those entries a parent.
            Files.createDirectory(contentPath);

            //copy binaries to Zip Archive
            Iterator<String> entries = contentEntries(filesList).iterator();
            // The iterator and the list advance together, one entry per file, so each copy lands
            // at the Uri the manifest gave it.
            for (Path p:filesList) {
                // Relative paths resolve against the working directory. The entry is the one the
                // manifest gives as the file's Uri.
                Path filePath = FileSystems.getDefault().getPath( p.toString()).toAbsolutePath();
                // The source is copied, not moved, so the original file stays on disk.
                Files.copy(filePath, zipfs.getPath(entries.next()), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e){
            log.error(e.toString());
            throw e;
        }
    }

    /**
     * The archive entry of each file, in list order: "/content/" plus the file name, with the
     * file's index put before a name that an earlier file (from another folder) already took.
     */
    private static List<String> contentEntries(List<Path> filesList) {
        // Example: a/x.txt, b/x.txt and c/y.txt give /content/x.txt, then /content/1_x.txt (size
        // is 1 when the second file is reached), then /content/y.txt.
        List<String> entries = new ArrayList<>();
        for (Path f : filesList) {
            // getFileName is null for a path with no name elements, such as a root, and toString
            // then throws NullPointerException. Every path in the list needs a file name.
            String name = f.getFileName().toString();
            // This is a loop, not a single check, because size does not change inside it and the
            // prefixed name may also be taken. For example, x.txt, then 2_x.txt, then another
            // x.txt give /content/2_2_x.txt for the third file.
            while (entries.contains("/content/" + name)) {
                name = entries.size() + "_" + name;
            }
            entries.add("/content/" + name);
        }
        return entries;
    }
}
