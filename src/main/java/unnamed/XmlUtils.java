package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.Android.Afaria.tools.DebugLogger;

public class XmlUtils {

	/**
	 * This method gives you the String value of the node, but first does some
	 * preliminary checks such as making sure the node exists and has a text
	 * node.
	 * 
	 * @param node
	 * @return String value or an empty string if unable to find one
	 * */
	public static final String getNodeText(Node node) {
		if (node == null)
			return "";
		if (!node.hasChildNodes())
			return "";

		String nodeText = "";
		Node temp = node.getFirstChild();
		while (temp != null) {
			// check if it is text node
			nodeText = "";
			if (temp.getNodeType() == Node.TEXT_NODE) {
				nodeText = temp.getNodeValue();
				break;
			}
			temp = temp.getNextSibling();
		}
		return nodeText;
	}

	/**
	 * Return the specified element as a XML string.
	 * 
	 * @param elem
	 *            the element to return as XML
	 * 
	 * @return the String containing all the XML code
	 */
	public static String toXmlString(Element elem) {
		// Omits the XML declaration. Returns null on any failure.
		try {
			javax.xml.transform.Transformer transformer;
			transformer = javax.xml.transform.TransformerFactory.newInstance()
					.newTransformer();
			StringWriter sw = new StringWriter();
			transformer.setOutputProperty(
					javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
			javax.xml.transform.Result result = new StreamResult(sw);
			javax.xml.transform.Source source = new DOMSource(elem);

			transformer.transform(source, result);

			return sw.toString();
		} catch (Exception e) {
			DebugLogger.logError("MobSec",
					"XMLParser.getStringFromElement():", e); //$NON-NLS-1$
		}
		return null;
	}

	private static void disableFeature(DocumentBuilderFactory factory,
			String feature) {
		try {
			factory.setFeature(feature, false);
		} catch (ParserConfigurationException e) {
			DebugLogger.logError("MobSec", e.getMessage());
		}
	}

	/**
	 * External general and parameter entities and loading of an external DTD are switched off
	 * before the builder is created. Returns null when parsing fails. A DOMException leads to a
	 * second attempt with the text wrapped in a Root element.
	 */
	public static Document parseDocument(String xml) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		disableFeature(factory,
				"http://xml.org/sax/features/external-general-entities");
		disableFeature(factory,
				"http://xml.org/sax/features/external-parameter-entities");
		disableFeature(factory,
				"http://apache.org/xml/features/nonvalidating/load-external-dtd");
		Document doc = null;
		DocumentBuilder db;

		try {
			db = factory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));
			doc = db.parse(is);

		} catch (DOMException e) {
			// retry with the content wrapped in a single root element
			try {
				db = factory.newDocumentBuilder();
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader("<Root>" + xml
						+ "</Root>"));
				doc = db.parse(is);
			} catch (Exception ex) {
				DebugLogger.logError("MobSec", ex.getMessage());
			}

		} catch (ParserConfigurationException e) {
			DebugLogger.logError("MobSec", e.getMessage());
			return doc;
		} catch (SAXException e) {
			DebugLogger.logError("MobSec", e.getMessage());
			return doc;
		} catch (IOException e) {
			DebugLogger.logError("MobSec", e.getMessage());
			return doc;
		}

		// return DOM
		return doc;
	}

	/**
	 * Returns the first element with the given tag name in the document.
	 * 
	 * @param doc
	 * @return
	 */
	public static Element getElement(Document doc, String tag) {
		return getElement(doc, tag, 0);
	}

	public static Element getElement(Document doc, String tag, int index) {
		// The cast throws ClassCastException if the matched node is not an Element.
		return (Element) getNode(doc, tag, index);
	}

	/**
	 * The index counts every matching element in document order. The result is null for a null
	 * document or an out-of-range index.
	 */
	public static Node getNode(Document doc, String tag, int index) {
		Node node = null;

		if (doc != null) {
			NodeList nodeList = doc.getElementsByTagName(tag);
			if (nodeList != null) {
				node = nodeList.item(index);
			}
		}
		return node;
	}

	public static Reader asReader(Element element) {
		// StringReader throws NullPointerException when toXmlString returns null.
		return new StringReader(toXmlString(element));
	}

}
