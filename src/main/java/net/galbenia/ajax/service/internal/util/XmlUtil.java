/*
 * Parses an XML stream into a DOM document with namespace awareness turned on.
 */
package net.galbenia.ajax.service.internal.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlUtil {

	/**
	 * Parses the stream, namespace aware.
	 */
	public static Document parse(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Without this, getElementsByTagNameNS and namespaced XPath lookups find nothing, because
		// the nodes would carry no namespace URI.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(stream);
	}
}
