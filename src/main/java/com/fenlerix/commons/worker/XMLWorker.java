/*
 * Handles one XML message held in files: checks it against an XSD, rewrites it with an XSLT
 * stylesheet into a target file, and reads its root element name as the message type. Each method
 * opens its own files from the paths set through the nested builder, so the methods share only
 * those paths and need no call order. Failures are reported in three ways: validate() returns
 * false, transform() returns the exception message in place of the target path, and
 * identifyMsgType() rethrows them as unchecked exceptions.
 */
package com.fenlerix.commons.worker;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class XMLWorker {

    private static final Logger LOGGER = LoggerFactory.getLogger("XMLWorker");

    private String sourceFilePath;

    private String targetFilePath;

    private String targetXSLFilePath;

    private String xsdFilePath;

    private boolean doValidate;


    /*
    XSD validation for messages
     */
    public Boolean validate() {

        LOGGER.info("Validate the input ..... {}, {}", sourceFilePath, xsdFilePath);
        // The schema is compiled from xsdFilePath on each call; an unreadable schema and an
        // invalid message both end in the catch and give false, so the result does not say which
        // file failed.
        try {
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Schema schema = factory.newSchema(new File(xsdFilePath));
            Validator validator = schema.newValidator();
            // the validated message may not pull in external DTDs
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            // With no error handler set, the first schema violation is thrown as a SAXException,
            // which makes the method return false.
            validator.validate(new StreamSource(new File(sourceFilePath)));
        } catch (IOException | SAXException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /*
    XSLT transformation of the input
     */

    public String transform() {

        // On success the result is written to targetFilePath and that path is returned; on failure
        // the exception message is returned, so callers must compare the result with the target
        // path to tell the two cases apart.
        LOGGER.info("Transform the input .....{} , {} , {}", sourceFilePath, targetFilePath, targetXSLFilePath);
        try {
            // The stylesheet path is passed as a system ID and read as a URI reference, whereas
            // the source and target paths go through File.
            StreamSource xslcode = new StreamSource(targetXSLFilePath);
            Source input = new StreamSource(new File(sourceFilePath));
            Result output = new StreamResult(new File(targetFilePath));
            TransformerFactory tf = TransformerFactory.newInstance();
            // the transformed message may not pull in external DTDs
            tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");

            // The stylesheet is compiled on every call; a broken stylesheet fails here with
            // TransformerConfigurationException, which is caught before the more general
            // TransformerException.
            Transformer trans = tf.newTransformer(xslcode);
            trans.transform(input, output);
            return targetFilePath;
        } catch (TransformerConfigurationException e) {

            e.printStackTrace();
            return e.getMessage();
        } catch (TransformerException e) {
            e.printStackTrace();
            return e.getMessage();
        }
    }

    /*
    Identify message type
     */

    public String identifyMsgType() {

        // The whole source document is parsed only to read its root element name, and parser
        // setup, read and parse failures all become a RuntimeException.
        try {
            LOGGER.info("Identify message type.....{} , {}", sourceFilePath, xsdFilePath);
            DocumentBuilderFactory fact = DocumentBuilderFactory.newInstance();
            // no external DTDs or schemas are resolved while parsing the message
            fact.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            fact.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            DocumentBuilder builder = fact.newDocumentBuilder();
            // parse(String) takes the path as a URI.
            Document doc = builder.parse(sourceFilePath);
            Node node = doc.getDocumentElement();
            // getNodeName() returns the root's qualified name as written, prefix included, for
            // example "ns0:Order".
            String root = node.getNodeName();
            // The message type is the part after the first colon, so "ns0:Order" gives "Order". A
            // root without a prefix is the message type itself.
            String msgType = root.contains(":") ? root.split(":")[1] : root;
            return msgType;
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * The with-calls fill a scratch worker, and build() copies the five fields into a new
     * instance, so later with-calls do not change a worker that has already been built.
     */
    public static final class XMLWorkerBuilder {
        private XMLWorker xmlWorker = new XMLWorker();

        public static XMLWorkerBuilder aXMLWorker() {
            return new XMLWorkerBuilder();
        }

        public XMLWorkerBuilder withSourceFilePath(String sourceFilePath) {
            xmlWorker.sourceFilePath = sourceFilePath;
            return this;
        }

        public XMLWorkerBuilder withXSDPath(String xsdFilePath) {
            xmlWorker.xsdFilePath = xsdFilePath;
            return this;
        }

        public XMLWorkerBuilder withTargetFilePath(String targetFilePath) {
            xmlWorker.targetFilePath = targetFilePath;
            return this;
        }

        public XMLWorkerBuilder withTargetXSLFilePath(String targetXSLFilePath) {
            xmlWorker.targetXSLFilePath = targetXSLFilePath;
            return this;
        }

        public XMLWorkerBuilder withDoValidate(boolean doValidate) {
            xmlWorker.doValidate = doValidate;
            return this;
        }

        public XMLWorker build() {
            XMLWorker xMLWorker = new XMLWorker();
            xMLWorker.targetFilePath = xmlWorker.targetFilePath;
            xMLWorker.sourceFilePath = xmlWorker.sourceFilePath;
            xMLWorker.targetXSLFilePath = xmlWorker.targetXSLFilePath;
            xMLWorker.xsdFilePath = xmlWorker.xsdFilePath;
            xMLWorker.doValidate = xmlWorker.doValidate;
            return xMLWorker;
        }
    }
}
