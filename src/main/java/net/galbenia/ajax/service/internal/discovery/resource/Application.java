/*
 * Reads the fields of one jd:Application element of a discovery answer; each lookup searches the
 * element's descendants and takes the first match.
 */
package net.galbenia.ajax.service.internal.discovery.resource;

import org.w3c.dom.Element;

/**
 * A jd:Application entry of discovery: its jd:contextRoot, jd:instanceName and the rdf:resource
 * of its jd:publisher, the application's about URI.
 */
public class Application {

	static final String JD = "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/";

	private final Element application;

	/**
	 * Package-private: instances come only from ApplicationQuery.
	 */
	Application(Element application) {
		this.application = application;
	}

	/**
	 * The about URI; null when the application has none.
	 */
	public String getPublisher() {
		return Publisher.resource(application, JD, "publisher");
	}

	public String getInstanceName() {
		return Publisher.text(application, JD, "instanceName");
	}

	public String getContextRoot() {
		return Publisher.text(application, JD, "contextRoot");
	}
}
