/*
 * Writes a namespaced XML document through StAX, taking each element's prefix from the namespace
 * context. The first element started through startElement also declares every binding of the
 * context, so later elements and attributes can use those prefixes. The simple element writers
 * skip null content, and close ends the document and the underlying writer.
 */
package net.galbenia.ensemble.catalog.internal;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.galbenia.ajax.internal.util.XmlNamespaceContext;

/**
 * Writes an XML document whose root element declares every namespace of the context. An element
 * whose text or attribute value is null is left out.
 */
public class XmlWriter {

	private final Writer out;
	private final XmlNamespaceContext namespaces;
	private final XMLStreamWriter xml;
	private boolean rootWritten = false;

	public XmlWriter(Writer out, XmlNamespaceContext namespaces) throws XMLStreamException {
		this.out = out;
		this.namespaces = namespaces;
		this.xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		xml.writeStartDocument();
	}

	public void startElement(String namespace, String name) throws XMLStreamException {
		// getPrefix gives the first prefix bound to the namespace, or null when none is bound.
		xml.writeStartElement(namespaces.getPrefix(namespace), name, namespace);
		// Runs once, on the root element, declaring the bindings in their given order.
		if (!rootWritten) {
			rootWritten = true;
			for (Map.Entry<String, String> entry : namespaces.getBindings().entrySet()) {
				xml.writeNamespace(entry.getKey(), entry.getValue());
			}
		}
	}

	public void writeAttribute(String namespace, String name, String value) throws XMLStreamException {
		xml.writeAttribute(namespaces.getPrefix(namespace), namespace, name, value);
	}

	public void writeSimpleElement(String namespace, String name, String text) throws XMLStreamException {
		if (text != null) {
			startElement(namespace, name);
			xml.writeCharacters(text);
			xml.writeEndElement();
		}
	}

	public void writeSimpleElement(String namespace, String name, String attributeNamespace, String attributeName, String attributeValue) throws XMLStreamException {
		if (attributeValue != null) {
			// writeEmptyElement leaves the start tag open for the attribute that follows and needs
			// no end call.
			xml.writeEmptyElement(namespaces.getPrefix(namespace), name, namespace);
			writeAttribute(attributeNamespace, attributeName, attributeValue);
		}
	}

	/**
	 * Ends every open element and closes the writer.
	 */
	public void close() throws XMLStreamException, IOException {
		xml.writeEndDocument();
		// XMLStreamWriter.close does not close the underlying Writer, hence the explicit
		// out.close().
		xml.close();
		out.close();
	}
}
