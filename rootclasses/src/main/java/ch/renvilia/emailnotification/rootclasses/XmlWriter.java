/*
 * Creates or edits an XML preferences file whose path is the second argument, with the first
 * argument choosing the mode. CreateFile builds a fresh map document holding a
 * notifications-enabled boolean and a prefs-version-number int. ModifyOrAddAttribute parses the
 * existing file and sets the value attribute of the first matching element, or appends a new
 * element when none matches. Both modes finish in save, which writes the DOM back over the same
 * file. A missing file is first created and given mode 660. Exceptions are never rethrown; their
 * stack trace is printed between marker lines for the caller to read from standard output.
 */
package ch.renvilia.emailnotification.rootclasses;

import android.util.Log;

import com.stericson.rootshell.containers.RootClass;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Root class used for write email account configuration files
 */
@RootClass.Candidate
public class XmlWriter {	
	/**
	 * Compared exactly against args[0]; any other mode only creates the file if it is missing and
	 * writes nothing into it.
	 */
	public static final String MODE_CREATEFILE = "CreateFile";
	public static final String MODE_MODIFYORADDATTRIBUTE = "ModifyOrAddAttribute"; 
	
	public static final String BEGIN_EXCEPTION = "--BEGIN EXCEPTION--";
	public static final String END_EXCEPTION = "--END EXCEPTION--";
	
	private static final String ATTR_BOOLEAN = "boolean";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_VALUE = "value";
	private static final String ATTR_INT = "int";
	private static final String ATTR_PREFS_VERSION_NUMBER = "prefs-version-number";
	private static final String ATTR_MAP = "map";
	private static final String ATTR_NOTIFICATIONS_ENABLED = "notifications-enabled";
	
	/**
	 * Written as the text of the prefs-version-number value attribute, giving "3".
	 */
	private static final Integer PREFS_VERSION = 3;
	
	private static final String ATTRVAL_NO = "no";
	private static final String ATTRVAL_YES = "yes";
	private static final String ATTRVAL_4 = "4";
	private static final String ATTRVAL_UTF8 = "utf-8";
	
	/**
	 * Namespaced output property read by Xalan-based transformers to set the indent width; save
	 * pairs it with ATTRVAL_4.
	 */
	private static final String URL_INDENT_AMOUNT = "{http://xml.apache.org/xslt}indent-amount";
	
	/**
	 * The trailing space lets the file path be appended directly to form one command string.
	 */
	private static final String COMMAND_CHMOD660 = "chmod 660 ";
	
	public static void main(String[] args) {
		try {
			String strModifyMode = args[0];
			String strXmlPath = args[1];
			File xmlFile = new File(strXmlPath);
			
			if (!xmlFile.exists()) {
				// The new file is empty; CreateFile overwrites it, while parsing it in
				// ModifyOrAddAttribute mode throws and ends in the exception block.
				xmlFile.createNewFile();
				// 660 grants owner and group read and write and gives others no access.
				Runtime.getRuntime().exec(COMMAND_CHMOD660 + xmlFile.getPath());
			}
			
			if (strModifyMode.equals(MODE_CREATEFILE)) {
				String strNotificationEnabled = args[2];
				
				createDefaultFile(xmlFile, strNotificationEnabled);
			} else if (strModifyMode.equals(MODE_MODIFYORADDATTRIBUTE)) {
				// The five arguments are the tag, the name-attribute key, the name to match, the
				// value-attribute key and the new value, e.g. boolean, name,
				// notifications-enabled, value, true.
				String strBooleanTagOrAttributeName = args[2];
				String strBooleanAttributeOfNameName = args[3];
				String strBooleanAttributeOfNameValue = args[4];
				String strBooleanAttributeOfValueName = args[5];
				String strBooleanAttributeOfValueValue = args[6];
				
				modifyOrAddAttribute(xmlFile, strBooleanTagOrAttributeName, strBooleanAttributeOfNameName, strBooleanAttributeOfNameValue, strBooleanAttributeOfValueName, strBooleanAttributeOfValueValue);
			}			
		} catch (Exception e) {
			System.out.println(BEGIN_EXCEPTION);
			System.out.println(Log.getStackTraceString(e));
			System.out.println(END_EXCEPTION);		
		}	
	}

	/**
	 * The document is built from scratch, so anything already in the file is replaced;
	 * notificationEnabled is written verbatim as the value attribute.
	 */
	private static void createDefaultFile(File xmlFile, String notificationEnabled) throws TransformerException, ParserConfigurationException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		// wrappers
		Document doc = docBuilder.newDocument();
		Element root = doc.createElement(ATTR_MAP);
		doc.appendChild(root);

		Element booleanNotificationEnabled = doc.createElement(ATTR_BOOLEAN);
		booleanNotificationEnabled.setAttribute(ATTR_NAME, ATTR_NOTIFICATIONS_ENABLED);
		booleanNotificationEnabled.setAttribute(ATTR_VALUE, notificationEnabled);
		root.appendChild(booleanNotificationEnabled);

		Element intPrefsVersion = doc.createElement(ATTR_INT);
		intPrefsVersion.setAttribute(ATTR_NAME, ATTR_PREFS_VERSION_NUMBER);
		intPrefsVersion.setAttribute(ATTR_VALUE, PREFS_VERSION.toString());
		root.appendChild(intPrefsVersion);

		save(doc, xmlFile);
	}

	private static void modifyOrAddAttribute(File xmlFile, String strBooleanTagOrAttributeName, String strBooleanAttributeOfNameName, String strBooleanAttributeOfNameValue, String strBooleanAttributeOfValueName, String strBooleanAttributeOfValueValue) throws ParserConfigurationException, SAXException, IOException, TransformerException {		
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

		Document doc = docBuilder.parse(xmlFile);

		NodeList nodes = doc.getElementsByTagName(strBooleanTagOrAttributeName);
		boolean bNodeModified = false;

		// The labelled break stops after the first match, so later elements with the same name
		// keep their old value.
		outer: for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			NamedNodeMap attr = node.getAttributes();

			Node nodeName = attr.getNamedItem(strBooleanAttributeOfNameName);

			if (nodeName != null) {
				String strNodeName = nodeName.getTextContent();

				// Matching is exact, case-sensitive string equality.
				if (strNodeName.equals(strBooleanAttributeOfNameValue)) {
					Node nodeValue = attr.getNamedItem(strBooleanAttributeOfValueName);
					nodeValue.setTextContent(strBooleanAttributeOfValueValue);
					bNodeModified = true;

					break outer;
				}
			}
		}

		// The attribute was not found in the xml file so add it
		if (!bNodeModified) {
			// The new element carries only the two given attributes and is appended as the last
			// child of the document's first child.
			Element newElement = doc.createElement(strBooleanTagOrAttributeName);
			newElement.setAttribute(strBooleanAttributeOfNameName, strBooleanAttributeOfNameValue);
			newElement.setAttribute(strBooleanAttributeOfValueName, strBooleanAttributeOfValueValue);

			doc.getFirstChild().appendChild(newElement);
		}

		save(doc, xmlFile);
	}

	private static void save(Document doc, File xmlFile) throws TransformerException {
		// Use a Transformer for output
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		// The output keeps the XML declaration, marks it standalone, encodes it as UTF-8 and
		// indents by four spaces.
		transformer.setOutputProperty(OutputKeys.STANDALONE, ATTRVAL_YES);
		transformer.setOutputProperty(OutputKeys.ENCODING, ATTRVAL_UTF8);
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, ATTRVAL_NO);
		transformer.setOutputProperty(OutputKeys.INDENT, ATTRVAL_YES);
		transformer.setOutputProperty(URL_INDENT_AMOUNT, ATTRVAL_4);

		DOMSource source = new DOMSource(doc);
		// Streaming to the File replaces its whole contents with the serialized document.
		StreamResult result = new StreamResult(xmlFile);

		transformer.transform(source, result);
	}
}
