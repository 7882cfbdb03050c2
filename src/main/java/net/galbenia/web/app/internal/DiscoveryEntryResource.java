/*
 * Serves a JavaScript resource built from a text template filled with the resource id and a
 * service URI looked up from the discovery service. getState and write both call update first.
 * update fetches the discovery document, pulls the URI out with the enum constant's extractor,
 * records lastModified from the response's cache headers, and renders the template into content.
 * getState then merges lastModified into the state, and write emits content. On any request or
 * parse failure, update traces the failure and still renders the template, but with no URI
 * appended.
 */
package net.galbenia.web.app.internal;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;

import java.io.IOException;
import java.net.URI;

import javax.xml.namespace.NamespaceContext;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.internal.util.CacheWindow;
import net.galbenia.ajax.internal.util.MasterTemplate;
import net.galbenia.ajax.internal.util.ParameterizedTemplate;
import net.galbenia.ajax.internal.util.TraceSupport;
import net.galbenia.ajax.internal.util.XmlExtractor;
import net.galbenia.ajax.internal.util.XmlNamespaceContext;
import net.galbenia.ajax.model.JavaScriptResource;
import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.service.internal.util.XmlUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.eclipse.core.runtime.Assert;
import org.w3c.dom.Document;

public class DiscoveryEntryResource extends Resource
{
	enum DiscoveredService
	{
		/**
		 * The extractor reads the rdf:resource attribute of jd:service under
		 * jui:PersonalDashboards, and the query is a percent-encoded type filter appended directly
		 * to the discovery service URL.
		 */
		PersonalDashboards	(XmlExtractor.uriExtractor("rdf:RDF/jui:PersonalDashboards/jd:service/@rdf:resource", new NamespaceContext[] {NAMESPACES}), "?type=http%3A%2F%2Fgalbenia.net%2Fns%2Fui%2Fentry%23PersonalDashboards");
		
		final XmlExtractor<URI>	extractor;
		final String			query;

		DiscoveredService(XmlExtractor<URI> extractor, String query)
		{
			this.extractor = extractor;
			this.query     = query;
		}
	}
	
	/**
	 * Binds the rdf, jd and jui prefixes that the extractor paths use.
	 */
	final static XmlNamespaceContext NAMESPACES   = new XmlNamespaceContext("rdf" , "http://www.w3.org/1999/02/22-rdf-syntax-ns#",
	                                                                        "jd"  , "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/",
	                                                                        "jui" , "http://galbenia.net/ns/ui/entry#",
	                                                                        "jp"  , "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/");
	final static MasterTemplate      TEMPLATE     = new MasterTemplate(DiscoveryEntryResource.class.getResourceAsStream("DiscoveryEntryResource.txt"));
	final static TraceSupport        LOG          = TraceSupport.create(DiscoveryEntryResource.class.getName());
	      volatile long              lastModified;
	      volatile String            content;
	      final    DiscoveredService service;

	protected DiscoveryEntryResource(DiscoveredService service) {
		// The id is the fixed prefix plus the constant name, giving
		// jazz.app.discovery.PersonalDashboards, the only id DynamicResources accepts.
		super(JavaScriptResource.TYPE, "jazz.app.discovery." + service.name());
		this.service = service;
	}

	@Override
	public void getState(RenderContext context, State state) {
		update(context);
		state.merge(lastModified);
	}
	
	void update(RenderContext context)
	{
		// Both must be set to skip the fetch; if lastModified stays 0, as after a failure or a
		// response whose cache window yields 0, every call queries the service again.
		if (lastModified != 0 && content != null)
		{
			return;
		}
		
		final ParameterizedTemplate template = TEMPLATE.newInstance();
		template.getParameter("id").append(getId());
		
		try {
			String      url         = BootstrapProperties.getDiscoveryServiceUrl(context.request) + service.query;
			HttpGet     httpRequest = new HttpGet(url);
			
			httpRequest.addHeader("Accept", "application/rdf+xml");
			
			// Caps each socket read at 20000 ms (20 seconds), so a stalled discovery service does
			// not block rendering indefinitely.
			httpRequest.getParams().setIntParameter("http.socket.timeout", 20000);
			
			new JazzHttpClient().execute(httpRequest, new ResponseHandler() {
				public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException
				{
					// A non-200 status, a Content-Type other than RDF/XML, a missing Content-Type
					// header (null from getFirstHeader) or a parse failure all throw here, are
					// rewrapped as IOException, and land in the outer catch.
					try {
						Assert.isTrue(response.getStatusLine().getStatusCode() == 200);
						Assert.isTrue(response.getFirstHeader("Content-Type").getValue().startsWith("application/rdf+xml"));
						
						final Document xmlDoc = XmlUtil.parse(response.getEntity().getContent());
						final URI uri = service.extractor.extract(xmlDoc);
						lastModified  = CacheWindow.forResponse(response, 0).getLastModified();
						template.getParameter("value").append(uri.toASCIIString());
					} catch (Exception e)
					{
						IOException wrapped = new IOException();
						wrapped.initCause(e);
						throw wrapped;
					}
					return null;
				}
			});
		} catch (Exception e)
		{
			LOG.trace("Failed to query discovery service");
			// Nothing is appended, so the rendered content carries the id but no URI.
			template.getParameter("value"); 
		}
		
		// Runs on both the success and the failure path.
		content = template.getResult();
	}

	@Override
	public void write(Appendable output, RenderContext context) throws IOException {
		update(context);
		output.append(content);
	}
}
