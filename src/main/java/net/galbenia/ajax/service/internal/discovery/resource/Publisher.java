/*
 * Reads the title, version, identifier, icon and other fields of an application's about document,
 * and lends its two lookup helpers to Application. Each lookup searches all descendants of a scope
 * element for a namespaced name and takes the first match in document order.
 */
package net.galbenia.ajax.service.internal.discovery.resource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An application's about document: rdf:RDF holding an oslc:Publisher.
 */
public class Publisher {

	static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	static final String DCTERMS = "http://purl.org/dc/terms/";
	static final String JFS = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/";
	static final String OSLC = "http://open-services.net/ns/core#";

	private final Element publisher;

	public Publisher(Document document) {
		// The root element is the scope, so a field is found at any depth beneath it.
		this.publisher = document.getDocumentElement();
	}

	public String getTitle() {
		return text(publisher, DCTERMS, "title");
	}

	public String getNonLocalizedTitle() {
		return text(publisher, JFS, "nonLocalizedTitle");
	}

	public String getDescription() {
		return text(publisher, DCTERMS, "description");
	}

	public String getVersion() {
		return text(publisher, JFS, "version");
	}

	public String getIdentifier() {
		return text(publisher, DCTERMS, "identifier");
	}

	public String getIcon() {
		return resource(publisher, OSLC, "icon");
	}

	public String getInstanceName() {
		return text(publisher, JFS, "instanceName");
	}

	/**
	 * The text of the first element of that name within scope; null when there is none.
	 */
	static String text(Element scope, String namespace, String name) {
		NodeList elements = scope.getElementsByTagNameNS(namespace, name);
		// getTextContent joins the text of all descendants, so a nested element contributes its
		// text too.
		return elements.getLength() == 0 ? null : elements.item(0).getTextContent();
	}

	/**
	 * The rdf:resource of the first element of that name within scope; null when there is none.
	 */
	static String resource(Element scope, String namespace, String name) {
		NodeList elements = scope.getElementsByTagNameNS(namespace, name);
		// A first element without rdf:resource gives the empty string, not null, because DOM
		// getAttributeNS returns that for a missing attribute.
		return elements.getLength() == 0 ? null : ((Element) elements.item(0)).getAttributeNS(RDF, "resource");
	}
}
