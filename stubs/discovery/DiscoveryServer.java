/*
 * Stand-in for the discovery service, a server outside this program. Its registrations file is an
 * rdf:RDF document of entries, read again on each request; GET ?type=<type URI> answers
 * application/rdf+xml, an rdf:RDF holding the entries whose element namespace and name make up
 * that type URI, with the file's time as Last-Modified.
 *
 * java -cp <class path> discovery.DiscoveryServer <port> <registrations file>
 */
package discovery;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.client.utils.DateUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DiscoveryServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, final File registrations) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				String query = exchange.getRequestURI().getRawQuery();
				String type = query != null && query.startsWith("type=") ? URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8) : "";
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Document document = factory.newDocumentBuilder().parse(registrations);
				Element root = document.getDocumentElement();
				for (Node entry = root.getFirstChild(), next; entry != null; entry = next) {
					next = entry.getNextSibling();
					if (entry.getNodeType() != Node.ELEMENT_NODE || !type.equals(entry.getNamespaceURI() + entry.getLocalName())) {
						root.removeChild(entry);
					}
				}
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(body));
				exchange.getResponseHeaders().set("Content-Type", "application/rdf+xml");
				exchange.getResponseHeaders().set("Last-Modified", DateUtils.formatDate(new Date(registrations.lastModified())));
				exchange.sendResponseHeaders(200, body.size());
				exchange.getResponseBody().write(body.toByteArray());
			} catch (Exception e) {
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
