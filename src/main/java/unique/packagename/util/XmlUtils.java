/*
 * Parses an XML string held in memory into a DOM Document; malformed text surfaces as
 * SAXException.
 */
package unique.packagename.util;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public final class XmlUtils {

	private XmlUtils() {
	}

	/**
	 * Parses the text into a namespace-aware DOM document.
	 */
	public static Document createDocument(String xml) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without this, DOM nodes report null for getNamespaceURI and getLocalName.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}
}
