/*
 * Updates a report file in which the root element's text holds a second, serialized XML document
 * describing the test case. Each report call reads the file, parses that text into its own DOM,
 * and edits it. It then writes the whole inner document back as the root's text and rewrites the
 * file. Nothing is cached between calls apart from the file path, so every call works on the
 * file's current contents. Exceptions are caught and printed, never thrown to the caller.
 */
package Abstracta.GXtest.Webdriver.Results;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLReporter {

    /**
     * This is the element under which steps are appended inside the inner test-case document.
     */
    private final static String _stepsTagName = "Steps";
    private String _gxtest4_filePath = "";

    public XMLReporter(String filePathToReport){
        _gxtest4_filePath = filePathToReport;
    }

    public void ReportCommandResult(Step commandResult) {   
        try {
            Node testCaseNode;
            Node itemsCollection;
            Node newNodeToImport;
            Node collectionToImport;

            Document newNode = SerializeItemToXML(commandResult);
            Document docOriginal = ReadXMLFile(_gxtest4_filePath);
            // The inner document is parsed from the root's text. If parsing fails,
            // GetNodeFromString returns null and the next line throws into the catch below.
            testCaseNode = GetNodeFromString(docOriginal.getDocumentElement().getTextContent());
            NodeList items = testCaseNode.getOwnerDocument().getElementsByTagName(_stepsTagName);

            // The first Steps element anywhere in the inner document is used. When there is none,
            // a standalone <Steps /> is built in a separate document.
            if(items.getLength() == 0)
                itemsCollection = GetNodeFromString(String.format("<%s />", _stepsTagName));
            else
                itemsCollection = items.item(0);
            
            // The Step element comes from the JAXB-built document, so it must be imported into the
            // target document before it can be appended.
            newNodeToImport = itemsCollection.getOwnerDocument().importNode(newNode.getFirstChild(), true);
            itemsCollection.appendChild(newNodeToImport);
            
            // A newly built Steps element belongs to another document, so it is deep-copied into
            // the test case and appended to it. An existing Steps element was already changed in
            // place.
            if(items.getLength() == 0) {
                collectionToImport = testCaseNode.getOwnerDocument().importNode(itemsCollection, true);
                testCaseNode.appendChild(collectionToImport);
            }
            // The whole owner document of the test case is serialized and stored as the root's
            // text. The transformer escapes it there, so the file stays well-formed.
            docOriginal.getDocumentElement().setTextContent(GetStringFromNode(testCaseNode));

            SaveDocumentToFile(docOriginal,_gxtest4_filePath);

        } catch (Exception e) {
            System.out.println("===> Exception reporting command: " + e.getMessage());
        }
    }

    /**
     * Each value is written only when exactly one element with that name exists. Zero or duplicate
     * matches leave it untouched. When both match, the file is saved twice.
     */
    public void ReportBrowserAndVersion(String browser, String browserVersion){
        Node testCaseNode;
        try{
            Document docOriginal = ReadXMLFile(_gxtest4_filePath);
            testCaseNode = GetNodeFromString(docOriginal.getDocumentElement().getTextContent());
            NodeList browserNodes = testCaseNode.getOwnerDocument().getElementsByTagName("Browser");
            NodeList browserVersionNodes = testCaseNode.getOwnerDocument().getElementsByTagName("BrowserVersion");

            if(browserNodes.getLength() == 1) {
                browserNodes.item(0).setTextContent(browser);
                docOriginal.getDocumentElement().setTextContent(GetStringFromNode(testCaseNode));
                SaveDocumentToFile(docOriginal, _gxtest4_filePath);
            }
            if(browserVersionNodes.getLength() == 1) {
                browserVersionNodes.item(0).setTextContent(browserVersion);
                docOriginal.getDocumentElement().setTextContent(GetStringFromNode(testCaseNode));
                SaveDocumentToFile(docOriginal, _gxtest4_filePath);
            }
        } catch (Exception e) {
            System.out.println("===> Exception reporting browser: " + e.getMessage());
        }
    }

    /**
     * Serializes the node's whole owner document, not just the node, as indented UTF-8 XML. On
     * failure it prints the stack trace and returns an empty string.
     */
    private String GetStringFromNode(Node node) {
        try{
            DOMSource domTestCase = new DOMSource(node.getOwnerDocument());
            StringWriter writer = new StringWriter();
            StreamResult resultTest = new StreamResult(writer);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformerTest = transformerFactory.newTransformer();
            transformerTest.setOutputProperty(OutputKeys.INDENT, "yes");
            transformerTest.setOutputProperty(OutputKeys.METHOD, "xml");
            transformerTest.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformerTest.transform(domTestCase,resultTest);

            return writer.toString();
        }
        catch(Exception e){
            System.out.println("===> Exception getting string from Node");
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Parses the string as UTF-8 bytes with the restricted factory and returns the document's root
     * element, or null on any failure.
     */
    private Node GetNodeFromString(String stringNode) {
        try{
            return newSecureDocumentBuilderFactory().newDocumentBuilder().
                parse(new ByteArrayInputStream(stringNode.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        }
        catch (Exception e){
            System.out.println("===> Exception getting node from string: " + stringNode);
            e.printStackTrace();
            return null;
        }
     }

    /**
     * normalizeDocument merges adjacent text nodes before output. The file at the absolute path is
     * overwritten with the indented UTF-8 document.
     */
    private void SaveDocumentToFile(Document doc, String path) {
        try{
            TransformerFactory transformerFactory = TransformerFactory.newInstance();

            doc.normalizeDocument();
            DOMSource source = new DOMSource(doc);
            StreamResult resultFile = new StreamResult(new File(path).getAbsolutePath());
            Transformer transformerFile = transformerFactory.newTransformer();
            transformerFile.setOutputProperty(OutputKeys.INDENT, "yes");
            transformerFile.setOutputProperty(OutputKeys.METHOD, "xml");
            transformerFile.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformerFile.transform(source,resultFile);
        }
        catch(Exception e){
            System.out.println("===> Exception saving document to file");
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the file cannot be read or parsed; callers then fail inside their own
     * catch.
     */
    private  Document ReadXMLFile(String path) {
        try {
            File fXmlFile = new File(path);
            DocumentBuilderFactory dbFactory = newSecureDocumentBuilderFactory();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		    Document doc = dBuilder.parse(fXmlFile);
            doc.getDocumentElement().normalize();
       	    return doc;
        } catch (Exception e) {
            System.out.println("===> Exception reading file to document");
            e.printStackTrace();
            return null;
        }
    }

    // Parser factory that does not resolve external entities or DTDs
    private static DocumentBuilderFactory newSecureDocumentBuilderFactory() throws ParserConfigurationException {
        // External general and parameter entities, external DTD loading and entity expansion are
        // all turned off. Both the file and the inner text are parsed with these settings.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        dbFactory.setExpandEntityReferences(false);
        return dbFactory;
    }

    /**
     * The marshalled Step becomes the single child of a fresh document, which ReportCommandResult
     * reads with getFirstChild. Returns null on failure.
     */
    private Document SerializeItemToXML(Step commandResult){
        Document newNode;
        try{
            // A plain factory is enough here because it only creates an empty document and parses
            // no input.
            DocumentBuilderFactory dbFactory  = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            JAXBContext jaxbContext = JAXBContext.newInstance(Step.class);
            Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
            jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            jaxbMarshaller.setProperty(Marshaller.JAXB_ENCODING,"UTF-8");
            newNode = dBuilder.newDocument();
            jaxbMarshaller.marshal(commandResult, newNode);
            return newNode;
        }
        catch(Exception e){
            System.out.println("===> Exception serializing item to XML");
            e.printStackTrace();
            return null;
        }
    }

}
