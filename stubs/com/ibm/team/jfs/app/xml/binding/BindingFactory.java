/*
 * Stand-in for outside code: the XML binding factory. A binding class here has a public
 * constructor taking the parsed document, and reads its values from it.
 */
package com.ibm.team.jfs.app.xml.binding;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class BindingFactory {

	/**
	 * Reads the XML stream into an instance of the binding class.
	 */
	public Object createBinding(Class<?> bindingClass, InputStream stream) throws ParserConfigurationException, IOException, SAXException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(stream);
		try {
			return bindingClass.getConstructor(Document.class).newInstance(document);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Not a binding class: " + bindingClass.getName(), e);
		}
	}
}
