/*
 * Wraps every jd:Application element found anywhere in a parsed discovery answer, in document
 * order; the document must have been parsed namespace-aware for the lookup to match.
 */
package net.galbenia.ajax.service.internal.discovery.resource;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Discovery's answer for the type jd:Application: an rdf:RDF of jd:Application entries.
 */
public class ApplicationQuery {

	private final Collection<Application> applications = new ArrayList<Application>();

	public ApplicationQuery(Document document) {
		// When nothing matches, the collection stays empty.
		NodeList elements = document.getElementsByTagNameNS(Application.JD, "Application");
		for (int i = 0; i < elements.getLength(); i++) {
			applications.add(new Application((Element) elements.item(i)));
		}
	}

	public Collection<Application> getApplications() {
		return applications;
	}
}
