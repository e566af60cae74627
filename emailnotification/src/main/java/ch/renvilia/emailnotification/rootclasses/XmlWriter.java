/*
 * Edits a shared-preferences style XML file from command-line arguments, choosing the action by
 * args[0]. A missing file is first created empty and set to mode 660. CreateFile writes a new map
 * holding a notifications-enabled boolean and a prefs-version-number int. ModifyOrAddAttribute
 * finds an element by tag and key attribute and sets its value attribute, or else appends a new
 * element under the root. Both modes write through save, and any exception is printed between the
 * exception markers.
 */
package ch.renvilia.emailnotification.rootclasses;

import android.util.Log;

import com.stericson.rootshell.containers.RootClass;

import java.io.File;
import java.io.IOException;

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

@RootClass.Candidate
public class XmlWriter {

	public static final String MODE_CREATEFILE = "CreateFile";
	public static final String MODE_MODIFYORADDATTRIBUTE = "ModifyOrAddAttribute";
	
	public static final String BEGIN_EXCEPTION = "--BEGIN EXCEPTION--";
	public static final String END_EXCEPTION = "--END EXCEPTION--";
	
	private static final String ATTR_NAME = "name";
	private static final String ATTR_VALUE = "value";
	private static final String ATTR_BOOLEAN = "boolean";
	private static final String ATTR_NOTIFICATIONS_ENABLED = "notifications-enabled";
	private static final String ATTR_MAP = "map";
	private static final String ATTR_INT = "int";
	private static final String ATTR_PREFS_VERSION_NUMBER = "prefs-version-number";
	
	/**
	 * An output property key in braced-namespace form that sets the indent width; save gives it
	 * the value 4.
	 */
	private static final String URL_INDENT_AMOUNT = "{http://xml.apache.org/xslt}indent-amount";
	
	private static final String ATTRVAL_YES = "yes";
	private static final String ATTRVAL_UTF8 = "utf-8";
	private static final String ATTRVAL_NO = "no";
	private static final String ATTRVAL_4 = "4";
	
	// Android: prefs-version-number
	private static final Integer PREFS_VERSION = 3; 


	public static void main(String[] args) {
        try
        {
        	String mode = args[0];
        	String xmlFilePath = args[1];
         	
        	// check if shared preferences file exists and, if not, create
			File file = new File(xmlFilePath);
			
			// The new file stays empty until a mode writes it. exec starts chmod as a separate
			// process and does not wait for it to finish.
			if (!file.exists()) {
				file.createNewFile();
				
				// same permission as other shared preference files
				Runtime.getRuntime().exec(COMMAND_CHMOD660 + file.getPath());
			}
           	   
            // For a mode string that matches neither constant, only the file creation above takes
            // place.
            if (mode.equals(MODE_CREATEFILE)) {            	
            	// The value is written into the value attribute exactly as given, with no check
            	// that it is "true" or "false".
            	String notificationEnabled = args[2];
            	
            	createDefaultFile(file, notificationEnabled);
            } else if (mode.equals(MODE_MODIFYORADDATTRIBUTE))  {
            	// For example, the arguments boolean, name, notifications-enabled, value, false
            	// target <boolean name="notifications-enabled" value="false"/>.
            	String nodeName = args[2];
            	String keyAttribute = args[3];
            	String keyAttributeValue = args[4];
            	String valueAttribute = args[5];
            	String valueAttributeValue = args[6];
            	
        		modifyOrAddAttribute(file, nodeName, keyAttribute, keyAttributeValue, valueAttribute, valueAttributeValue);
            }
        }
        catch(Exception exception)
        {
            // print any exception to stdout so we can read it
        	System.out.println(BEGIN_EXCEPTION);
            System.out.println(Log.getStackTraceString(exception));
        	System.out.println(END_EXCEPTION);
        }
	}
	
	private static final String COMMAND_CHMOD660 = "chmod 660 ";

	
	private static void createDefaultFile(File file, String notificationEnabled) 
			throws TransformerException, ParserConfigurationException {
		
		// need to create and init the shared preference file
		Document doc = DocumentBuilderFactory.newInstance().
				newDocumentBuilder().
				newDocument();
		
		// The root element must be created first because modifyOrAddAttribute later appends new
		// entries to the document's first child.
		Element root = doc.createElement(ATTR_MAP);
		doc.appendChild(root);
		
		// would be good to know the android version ;)
		
		Element booleanElem = doc.createElement(ATTR_BOOLEAN);
		booleanElem.setAttribute(ATTR_NAME, ATTR_NOTIFICATIONS_ENABLED);
		booleanElem.setAttribute(ATTR_VALUE, notificationEnabled);
		root.appendChild(booleanElem);
		
		Element intElem = doc.createElement(ATTR_INT);
		intElem.setAttribute(ATTR_NAME, ATTR_PREFS_VERSION_NUMBER);
		// The version is stored as text, giving value="3".
		intElem.setAttribute(ATTR_VALUE, PREFS_VERSION.toString());
		root.appendChild(intElem);
		
		// write to file
		save(doc, file);
	}

	private static void modifyOrAddAttribute(File file, 
			String nodeName, String keyAttribute, String keyAttributeValue, String valueAttribute, String valueAttributeValue) 
				throws ParserConfigurationException, SAXException, IOException, TransformerException 
		{
        
		Document doc = DocumentBuilderFactory.newInstance().
				newDocumentBuilder().
				parse(file);
		
		// modify or add
		NodeList nodeList = doc.getElementsByTagName(nodeName);
		
		// setting the value
		boolean valueSet = false;
		
		// Only the first element whose key attribute matches is updated; later duplicates keep
		// their old values.
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			NamedNodeMap attrs = node.getAttributes();
			Node nodeAttr = attrs.getNamedItem(keyAttribute);
			
			if (nodeAttr == null) {
				// no name... go to next node
				continue;
			}
			
			String name = nodeAttr.getTextContent();
			
			if (name.equals(keyAttributeValue)) {
				// set value
				Node value = attrs.getNamedItem(valueAttribute);
				// Setting text content on an attribute node replaces that attribute's value.
				value.setTextContent(valueAttributeValue);
				
				// stop for loop
				valueSet = true;
				break;
			}
		}
		
		if (!valueSet) {
			Element newBooleanElem = doc.createElement(nodeName);
			newBooleanElem.setAttribute(keyAttribute, keyAttributeValue);
			newBooleanElem.setAttribute(valueAttribute, valueAttributeValue);

			// This expects the document's first child to be the root map element, to which the new
			// entry is appended.
			Node parent = doc.getFirstChild();
			parent.appendChild(newBooleanElem);
		}
		
		// write to file
		save(doc, file);
	}

	
	private static void save(Document doc, File file) throws TransformerException {
		Transformer transformer = 
				TransformerFactory.newInstance().
				newTransformer();
		
		// The output keeps the XML declaration with standalone="yes" and UTF-8, and indents nested
		// elements by four spaces.
		transformer.setOutputProperty(OutputKeys.STANDALONE, ATTRVAL_YES);
		transformer.setOutputProperty(OutputKeys.ENCODING, ATTRVAL_UTF8);
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, ATTRVAL_NO);
		transformer.setOutputProperty(OutputKeys.INDENT, ATTRVAL_YES);
		transformer.setOutputProperty(URL_INDENT_AMOUNT, ATTRVAL_4);
		
		// StreamResult on a File writes the whole document, replacing the previous contents.
		transformer.transform(
				new DOMSource(doc), 
				new StreamResult(file));
	}
}
