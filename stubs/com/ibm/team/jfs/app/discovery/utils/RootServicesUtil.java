/*
 * Stand-in for outside code: reads a server's rootservices document.
 */
package com.ibm.team.jfs.app.discovery.utils;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RootServicesUtil {

	private static final String RDF_NS = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

	/**
	 * null when the server has no rootservices document
	 */
	private final Document document;

	private RootServicesUtil(Document document) {
		this.document = document;
	}

	/**
	 * Fetches the rootservices document from the host.
	 */
	public static RootServicesUtil instance(String rootservicesUrl, HttpHost host) throws Exception {
		JazzHttpClient client = new JazzHttpClient();
		HttpResponse response = null;
		try {
			HttpGet get = new HttpGet(rootservicesUrl);
			get.addHeader("Accept", "application/rdf+xml");
			response = client.execute(host, get);
			if (response.getStatusLine().getStatusCode() != 200) {
				return new RootServicesUtil(null);
			}
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return new RootServicesUtil(factory.newDocumentBuilder().parse(response.getEntity().getContent()));
		} finally {
			HttpResponseUtil.finalize(response);
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * The rdf:resource of the first element of that name, null when there is none.
	 */
	public String getService(String namespace, String name) {
		if (document == null) {
			return null;
		}
		NodeList elements = document.getElementsByTagNameNS(namespace, name);
		return elements.getLength() == 0 ? null : ((Element) elements.item(0)).getAttributeNS(RDF_NS, "resource");
	}
}
