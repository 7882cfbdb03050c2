/*
 * Serves an RDF/XML publisher description of this application, built from bootstrap properties and
 * localized to the request's locale. doGet first sets the caching headers, then writes the
 * document through an XmlWriter. It takes the rdf:about value from getContextRoot and the instance
 * name from getInstanceName. getInstanceName queries the discovery service with a short-lived HTTP
 * client and picks the registered application whose context root equals the frontside URL. When
 * either the discovery or frontside URL is missing, the response is cached only briefly and no
 * lookup is made. Failures become a 500 response and are logged through logException.
 */
package net.galbenia.web.app.internal.about;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.xml.binding.BindingFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.internal.util.XmlNamespaceContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.service.internal.discovery.DiscoveryQuery;
import net.galbenia.ajax.service.internal.discovery.resource.Application;
import net.galbenia.ajax.service.internal.discovery.resource.ApplicationQuery;
import net.galbenia.ajax.servlets.LoggingHttpServlet;
import net.galbenia.ensemble.catalog.internal.XmlWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Return the about ("application-about") information for JazzWeb
 */
public class AboutServlet extends LoggingHttpServlet {

	/**
	 * Connection timeout in milliseconds (15 seconds) for the client built in getInstanceName.
	 */
	private static final int CONNECTION_TIMEOUT = 15000;

	private static final String CONTENT_TYPE = "application/xml"; //$NON-NLS-1$

	/**
	 * Five minutes (300 seconds) for responses built without discovery or frontside configuration;
	 * complete responses below get seven days (604800 seconds).
	 */
	private static final String CACHE_CONTROL_INCOMPLETE = "public, max-age=300"; //$NON-NLS-1$
	private static final String CACHE_CONTROL_COMPLETE = "public, max-age=604800"; //$NON-NLS-1$

	private static final String HEADER_CACHE_CONTROL = "Cache-Control"; //$NON-NLS-1$
	private static final String HEADER_LAST_MODIFIED = "Last-Modified"; //$NON-NLS-1$
	private static final String HEADER_VARY = "Vary"; //$NON-NLS-1$

	/**
	 * The body varies by request language because title, description and version are localized.
	 */
	private static final String HEADER_VARY_LANGUAGE = "Accept-Language"; //$NON-NLS-1$

	private static final Log LOG = LogFactory.getLog(AboutServlet.class);

	/**
	 * Instance name from the most recent discovery lookup, or null when nothing matched or the
	 * lookup failed.
	 */
	private volatile String instanceName = null;
	private volatile boolean instanceLoaded = false;
	
	/**
	 * Appended to the context root to form the publisher's rdf:about URI.
	 */
	private final String path;

	private static final String RdfNs = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static final String DublinNs = "http://purl.org/dc/terms/";
	private static final String JfsNs = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/";
	private static final String OslcNs = "http://open-services.net/ns/core#";

	/**
	 * Prefix and namespace pairs handed to the XmlWriter, so elements in these namespaces are
	 * written with the rdf, dcterms, oslc and jfs prefixes.
	 */
	private static final XmlNamespaceContext namespaces = new XmlNamespaceContext(new String[] {
			"rdf", RdfNs,
			"dcterms", DublinNs,
			"oslc", OslcNs,
			"jfs", JfsNs
	});

	/**
	 * Create by declarative servlet registration
	 */
	public AboutServlet(final String path) {

		this.path = path;
	}

	/**
	 * GET the response
	 */
	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
			IOException {

		try {

			// The locale selects the localized title, description and version, and is also set on
			// the response.
			final Locale locale = request.getLocale();

			LOG.debug("ApplicationAboutServlet:" + locale.toString()); //$NON-NLS-1$
			response.setContentType(CONTENT_TYPE);
			response.setStatus(200);
			response.setLocale(locale);

			response.addHeader(HEADER_VARY, HEADER_VARY_LANGUAGE);

			// These are the same two settings getInstanceName needs, so a complete response is one
			// that can carry an instance name.
			if ((BootstrapProperties.getDiscoveryServiceUrl(request) != null)
					&& (BootstrapProperties.getFrontsideUrl() != null)) {
				// The startup time is used as Last-Modified, so the value changes only when the
				// server restarts.
				final long lastModifiedComplete = Resource.internalGetStartup();
				LOG.debug("About complete: " + lastModifiedComplete); //$NON-NLS-1$
				response.addHeader(HEADER_CACHE_CONTROL, CACHE_CONTROL_COMPLETE);
				response.addDateHeader(HEADER_LAST_MODIFIED, lastModifiedComplete);

			} else {
				// discovery or frontside url is not configured, so cache only briefly;
				// last modified is set one second before the complete response's
				final long lastModifiedIncomplete = Resource.internalGetStartup() - 1000;
				LOG.debug("About incomplete: " + lastModifiedIncomplete); //$NON-NLS-1$
				response.addHeader(HEADER_CACHE_CONTROL, CACHE_CONTROL_INCOMPLETE);
				response.addDateHeader(HEADER_LAST_MODIFIED, lastModifiedIncomplete);
			}

			// Created only after all headers are set, since writing the body may commit the
			// response.
			final XmlWriter writer = new XmlWriter(ServletUtil.negotiateWriter(request, response), namespaces);

			final String contextRoot = getContextRoot(request);

			writer.startElement(RdfNs, "RDF");

			writer.startElement(OslcNs, "Publisher"); //$NON-NLS-1$
			if (contextRoot != null) {
				// When no context root can be found, the attribute is left out and the Publisher
				// element is still written.
				writer.writeAttribute(RdfNs, "about", contextRoot + path);
			}
			writer.writeSimpleElement(DublinNs, "title", BootstrapProperties.getApplicationName(locale));
			writer.writeSimpleElement(JfsNs, "nonLocalizedTitle", BootstrapProperties.getNonLocalizedApplicationName());
			writer.writeSimpleElement(DublinNs, "description", BootstrapProperties.getApplicationDescription(locale));
			writer.writeSimpleElement(DublinNs, "identifier", BootstrapProperties.getApplicationIdentifier());
			writer.writeSimpleElement(JfsNs, "version", BootstrapProperties.getApplicationVersion(locale));
			writer.writeSimpleElement(OslcNs, "icon", RdfNs, "resource", BootstrapProperties.getApplicationIconUrl());
			writer.writeSimpleElement(JfsNs, "instanceName", getInstanceName(request));

			writer.close();

		} catch (final ThreadDeath td) {
			throw td;
		} catch (final Throwable t) {

			// Overwrites any Content-Encoding set while writing with an empty value before the
			// error is sent.
			response.setHeader("Content-Encoding", ""); //$NON-NLS-1$ //$NON-NLS-2$
			
			// Any failure while building the document becomes a 500 carrying the exception's
			// localized message.
			response.sendError(500, t.getLocalizedMessage());
			
			// log exception
			logException("Unable to get about service", t);
		}
	}

	/**
	 * Get the context root used to construct uris returned
	 */
	private String getContextRoot(final HttpServletRequest request) {

		String contextRoot = null;

		try {

			// A configured frontside URL takes precedence over anything derived from the request.
			contextRoot = BootstrapProperties.getFrontsideUrl();

			// calculate context root when frontside url is not set
			if ((contextRoot == null) && (request != null)) {

				if (request.getServerName() != null) {
					// Scheme, host, port and context path are joined into an absolute URL, for
					// example scheme http, port 9080 and path /jazz.
					contextRoot = new URL(request.getScheme(), request.getServerName(), request.getServerPort(),
							request.getContextPath()).toExternalForm();
				} else {
					// server relative context root if anything else fails
					contextRoot = request.getContextPath();
				}
			}
		} catch (final ThreadDeath td) {
			throw td;
		} catch (final Throwable t) {
			// On failure, returns whatever had been assigned before the exception, possibly null.
			logException("Unable to get context root:", t);
		}

		return contextRoot;
	}

	/**
	 * Get the instance name, this is immutable from restart
	 */
	private synchronized String getInstanceName(HttpServletRequest request) {

		String disco = BootstrapProperties.getDiscoveryServiceUrl(request);
		String front = BootstrapProperties.getFrontsideUrl();
		// Returns null without any network call when either URL is unset.
		if ((disco == null) || (front == null)) {
			return null;
		}

		if (instanceLoaded) {
			return instanceName;
		}

		// Reset first so that a failed or unmatched lookup yields null rather than an earlier
		// name.
		instanceName = null;

		JazzHttpClient httpClient = null;
		try {

			// set up client
			httpClient = new JazzHttpClient() {

				@Override
				protected HttpParams createHttpParams() {
					final HttpParams httpParams = super.createHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
					return httpParams;
				}
			};
			// query discovery for the registered applications
			final InputStream inputStream = DiscoveryQuery.query(disco, httpClient,
					httpClient.createDefaultHttpContext(), "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/Application");

			final BindingFactory bindingFactory = new BindingFactory();

			final ApplicationQuery query;
			try {
				// The stream is closed in the finally block whether or not binding succeeds.
				query = (ApplicationQuery) bindingFactory.createBinding(ApplicationQuery.class, inputStream);
			} finally {
				inputStream.close();
			}

			for (final Iterator i = query.getApplications().iterator(); i.hasNext();) {

				final Application app = (Application) i.next();

				// Exact, case-sensitive comparison with the frontside URL; the first matching
				// application wins.
				if (front.equals(app.getContextRoot())) {

					instanceName = app.getInstanceName();

					break;
				}
			}
		} catch (final ThreadDeath td) {
			throw td;
		} catch (final Throwable t) {
			// Errors are logged and null is returned; the client is still shut down in the finally
			// block.
			logException("Unable to get instance name", t);
		} finally {
			// the client serves this lookup alone; shutting it down closes its connections
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return instanceName;
	}

	/**
	 * Log some text and an exceptions
	 */
	private static void logException(final String message, final Throwable t) {
		// The warning carries only the message; the full stack trace is logged at debug level.
		LOG.warn(message + ": " + t.getLocalizedMessage()); //$NON-NLS-1$
		LOG.debug(message, t);
	}
}
