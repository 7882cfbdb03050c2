package net.galbenia.web.app.internal.about;

import com.ibm.sistdase.json.JSONSerializer;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.xml.binding.BindingFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.BootstrapProperties;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.service.internal.discovery.DiscoveryQuery;
import net.galbenia.ajax.service.internal.discovery.resource.Application;
import net.galbenia.ajax.service.internal.discovery.resource.ApplicationQuery;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Get the consolidated about
 */
public class ConsolidatedAbout {

	public static final String PARAM_CONSOLIDATED_ABOUT = "abouts";
	public static final String PARAM_LOCAL_SERVICE = "local";
	public static final String PARAM_ERROR_MESSAGES = "errors";

	private static final Log LOG = LogFactory.getLog(ConsolidatedAbout.class);

	/**
	 * 20 s, 5 min, 5 min and 120 min (2 hours) respectively, in milliseconds.
	 */
	private static final long CACHE_TIMEOUT_SHORT = 20 * 1000;
	private static final long CACHE_TIMEOUT_LONG = 5 * 60 * 1000;
	private static final long BAD_SERVER_TIMEOUT = 5 * 60 * 1000;
	private static final long START_USING_LONG_TIMEOUT = 120 * 60 * 1000;

	private static final int HTTP_CONNECTION_TIMEOUT = 15000;

	private static final ConsolidatedAbout INSTANCE = new ConsolidatedAbout();

	// client and context are only modified when synchronized
	private volatile JazzHttpClient httpClient;
	private volatile HttpContext httpContext;
	private volatile ServiceScanner scanner;

	// map of url to about service, when synchronized may be replaced.
	private volatile Map<String, AboutService> aboutServices = Collections.emptyMap();

	/**
	 * 0 means "never"; checkAboutServices relies on this.
	 */
	private volatile long firstResync = 0;
	private volatile long lastResync = 0;
	private volatile long lastBadServerCheck = 0;
	private volatile String discoveryService = null;
	private volatile String frontsideUrl = null;
	private volatile String localAboutService = null;

	// maximum number of stack trace lines in an error string
	private static final int MAX_ERRORS = 10;

	/**
	 * Singleton use only
	 */
	private ConsolidatedAbout() {
		super();
	}

	/**
	 * Initialize only needs to execute once
	 */
	private synchronized void initialize(HttpServletRequest request) {

		if (discoveryService == null) {
			discoveryService = BootstrapProperties.getDiscoveryServiceUrl(request);
		}
		if (frontsideUrl == null) {
			frontsideUrl = BootstrapProperties.getFrontsideUrl();
		}

		// Initialize all the HTTP stuff
		if (httpClient == null) {
			// set up client
			httpClient = new JazzHttpClient() {

				@Override
				protected HttpParams createHttpParams() {
					final HttpParams httpParams = super.createHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_CONNECTION_TIMEOUT);
					return httpParams;
				}
			};
			// a single context shared by all requests of this client
			httpContext = httpClient.createDefaultHttpContext();
			// The scanner is created together with the client, so it is never null once httpClient
			// is set.
			scanner = new ServiceScanner();
		}
	}

	/**
	 * Get the singleton instance
	 */
	public static ConsolidatedAbout getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the consolidated about content in JSON format
	 * 
	 * @param request
	 * @return
	 */
	public String getConsolidatedAboutJson(HttpServletRequest request) {
		return getConsolidatedAboutJson(request, false);
	}

	/**
	 * Returns the consolidated about content in JSON format
	 * 
	 * @param request
	 * @param forceSync
	 * @return consolidated about JSON object
	 */
	public String getConsolidatedAboutJson(HttpServletRequest request, boolean forceSync) {

		initialize(request);

		if ((discoveryService == null) || (frontsideUrl == null)) {
			return getLocalAboutJson(request);
		}

		final Locale locale = request.getLocale();
		LOG.debug("getTemplateParams:" + locale.toString());

		// The parameters that are converted to JSON
		final Map<String, Object> map = new HashMap<String, Object>();

		// The keys are present even when null, so the JSON always carries them.
		map.put(PARAM_ERROR_MESSAGES, null);
		map.put(PARAM_LOCAL_SERVICE, null);

		try {

			// Blocks until the scanner job finishes. An interrupt is only logged, and the services
			// currently known are used.
			if (checkAboutServices(forceSync)) {
				try {
					scanner.join();
				} catch (final InterruptedException ie) {
					logException("getConsolidatedAboutJson interupted", ie);
				}
			}

			final Map<String, Map<String, String>> consolidatedAbouts = new HashMap<String, Map<String, String>>();

			// Defaults to the request's context root plus "/application-about"; a discovery match
			// during resync overrides it.
			if (localAboutService == null) {
				localAboutService = getContextRoot(request) + "/application-about";
			}

			String localInstanceName = null;

			// check each of the about sites
			for (final AboutService aboutService : aboutServices.values()) {

				// The local service is not fetched over HTTP. Only its instance name is taken, and
				// local data comes from bootstrap properties below.
				if (aboutService.getUri().equalsIgnoreCase(localAboutService)) {
					localInstanceName = aboutService.getInstanceName();

				} else {
					final Map<String, String> about = aboutService.getAbout(httpClient, httpContext, locale);
					consolidatedAbouts.put(aboutService.getUri(), about);
				}
			}

			// finally add the local about
			consolidatedAbouts.put(localAboutService, getLocalAbout(request, localInstanceName));

			// identify the local about service
			map.put(PARAM_LOCAL_SERVICE, localAboutService);

			// add all the about urls and content
			map.put(PARAM_CONSOLIDATED_ABOUT, consolidatedAbouts);

		} catch (final ThreadDeath td) {
			throw td;
		} catch (final Throwable t) {

			logException("getConsolidatedAboutJson - unable to get template parameters", t);

			map.put(PARAM_ERROR_MESSAGES,
					"jazz.app.internal.applicationAbout:" + AboutService.getErrorString(t)); //$NON-NLS-1$
			map.put(PARAM_CONSOLIDATED_ABOUT, Collections.emptyMap());
			map.put(PARAM_LOCAL_SERVICE, null);
		}

		// convert Map to json string,
		return convertToJson(map);
	}

	/**
	 * Update the given state record
	 */
	public void getState(HttpServletRequest request, Resource.State state) {

		initialize(request);

		if ((discoveryService == null) || (frontsideUrl == null)) {
			return;
		}

		if (aboutServices.size() == 0) {
			// just need to check as often as once a second
			state.merge(1 * 1000L);
		} else {

			Collection<AboutService> values = aboutServices.values();

			for (AboutService as : values) {

				// Every service's ETag is merged, so a change in any remote about invalidates the
				// combined resource.
				state.mergeETag(as.getETag());
			}
		}
	}

	/**
	 * Ensure that synchronization has taken place recently. Returns true if the caller should wait for the
	 * scanner, if method returns false the contents of about services should be ok.
	 */
	private synchronized boolean checkAboutServices(final boolean forceSync) {

		// Synchronized, so only one caller per interval schedules the scanner. lastResync is set
		// before scheduling, so calls within the timeout do not reschedule.
		final long now = System.currentTimeMillis();

		final boolean firstCheck = (lastResync == 0);
		// lastResync of 0 marks that no check has run yet, which starts both the long-timeout
		// clock and the bad-server clock.
		if (firstCheck) {
			lastBadServerCheck = now;
			firstResync = now;
		}

		// Example: 90 minutes after the first check, services resync every 20 s; after 2 hours,
		// every 5 minutes.
		final long reSyncTimeout = ((now - firstResync) < START_USING_LONG_TIMEOUT ? CACHE_TIMEOUT_SHORT
				: CACHE_TIMEOUT_LONG);

		// check for resynchronize of services
		if (forceSync || ((now - lastResync) > reSyncTimeout)
				|| ((now - lastBadServerCheck) > BAD_SERVER_TIMEOUT)) {

			lastResync = now;

			// A running scan is left alone; callers that wait then join the scan already in
			// progress.
			if (scanner.getState() != Job.RUNNING) {
				scanner.schedule();
			} else {
				LOG.debug("Scanner still running");
			}
		}

		// wait on the first check, when forced, or while no services are known
		return (firstCheck || forceSync || aboutServices.isEmpty());

	}

	/**
	 * Query the discovery service and then update the list of about services as appropriate
	 */
	private void resyncAboutServices() {

		try {
			final long now = System.currentTimeMillis();

			LOG.debug("resyncAboutServices");

			final InputStream inputStream = DiscoveryQuery.query(discoveryService, httpClient, httpContext,
					"http://galbenia.net/xmlns/prod/jazz/discovery/1.0/Application", true);

			final BindingFactory bindingFactory = new BindingFactory();

			final ApplicationQuery applicationQuery;
			try {
				applicationQuery = (ApplicationQuery) bindingFactory.createBinding(ApplicationQuery.class, inputStream);
			} finally {
				inputStream.close();
			}

			// get publisher list
			Map<String, String> publishers = new HashMap<String, String>();
			Map<String, String> contextRoots = new HashMap<String, String>();
			for (final Iterator<Application> i = applicationQuery.getApplications().iterator(); i.hasNext();) {

				final Application application = i.next();

				final String aboutUri = application.getPublisher();

				if (aboutUri == null) {

					// ignore applications without about services

				} else {

					// Two applications with the same publisher URI: the later one overwrites the
					// earlier.
					publishers.put(aboutUri, application.getInstanceName());
					contextRoots.put(aboutUri, application.getContextRoot());

					// A case-insensitive match with the frontside URL replaces the request-derived
					// default for the local about service.
					if (frontsideUrl.equalsIgnoreCase(application.getContextRoot())) {
						localAboutService = aboutUri;
					}
				}
			}

			// check if the list of uris is different to the keys of the existing about servers
			if (!aboutServices.keySet().equals(publishers.keySet())) {

				// new/removed services so copy over existing services and add new ones
				LOG.debug("about list has changed");

				final Map<String, AboutService> newAboutServices = new HashMap<String, AboutService>();
				for (String publisherUri : publishers.keySet()) {

					AboutService newAboutService = aboutServices.get(publisherUri);

					// only construct services that are missing
					if (newAboutService == null) {
						newAboutService = new AboutService(publisherUri, contextRoots.get(publisherUri),
								publishers.get(publisherUri));
					}
					// add to map that will be used for the class
					newAboutServices.put(publisherUri, newAboutService);
				}

				// replace with newly formed list, services not in new list will
				// be gc
				aboutServices = newAboutServices;
			}

			// check if we should check on bad status
			if (now > (lastBadServerCheck + BAD_SERVER_TIMEOUT)) {

				lastBadServerCheck = now;

				LOG.debug("checking bad servers");
				for (AboutService service : aboutServices.values()) {
					service.checkServerStatus(httpClient, httpContext);
				}
			}

		} catch (final DiscoveryQuery.DiscoveryQueryException dqe) {
			// A 503 from discovery is not logged; the next resync retries.
			if (dqe.getStatusCode() != HttpStatus.SC_SERVICE_UNAVAILABLE) {
				logException("Unable to resynchronize about services", dqe);
			}
		} catch (final ThreadDeath td) {
			throw td;
		} catch (final Throwable t) {
			logException("Unable to resynchronize about services", t);
		}
	}

	/**
	 * Read the local JazzWeb about services, use bootstrap properties to get the data and avoid using the rootservices data.
	 */
	private static Map<String, String> getLocalAbout(HttpServletRequest request, String instanceName) {

		final Locale locale = request.getLocale();

		final HashMap<String, String> result = new HashMap<String, String>();

		try {
			result.put("title", BootstrapProperties.getApplicationName(locale));
			result.put("nonLocalizedName", BootstrapProperties.getNonLocalizedApplicationName());
			result.put("description", BootstrapProperties.getApplicationDescription(locale));
			result.put("version", BootstrapProperties.getApplicationVersion(locale));
			result.put("identifier", BootstrapProperties.getApplicationIdentifier());
			result.put("icon", BootstrapProperties.getApplicationIconUrl());
			result.put("instanceName", instanceName);
			result.put("contextRoot", getContextRoot(request));
		} catch (final ThreadDeath td) {
			throw td;
		} catch (final Throwable t) {
			logException("Unable create a local template", t);
			result.put("error", "exception");
			result.put("message", getErrorString(t));
		}

		return result;
	}

	/**
	 * Get the context root used to construct uris returned
	 * 
	 * @throws MalformedURLException
	 */
	private static String getContextRoot(final HttpServletRequest request) throws MalformedURLException {
		return new URL(request.getScheme(), request.getServerName(), request.getServerPort(), request.getContextPath())
				.toExternalForm();
	}

	/**
	 * Construct and return a map that represents the about data for JazzWeb
	 */

	private static String getLocalAboutJson(final HttpServletRequest request) {

		final Map<String, Object> map = new HashMap<String, Object>();

		try {
			final String contextRoot = getContextRoot(request);

			final RootServicesUtil rootservices = RootServicesUtil.instance(contextRoot + "/rootservices",
					new HttpHost(request.getServerName(), request.getServerPort(), request.getScheme()));

			String aboutServiceUri = rootservices.getService("http://open-services.net/ns/core#", "publisher");

			// guess the publisher if rootservices does not have a publisher
			if (aboutServiceUri == null) {
				aboutServiceUri = contextRoot + "/application-about";
			}

			final Map<String, Map<String, String>> consolidatedAbouts = new HashMap<String, Map<String, String>>();
			consolidatedAbouts.put(aboutServiceUri, getLocalAbout(request, null));

			map.put(PARAM_ERROR_MESSAGES, null);
			map.put(PARAM_LOCAL_SERVICE, aboutServiceUri);
			map.put(PARAM_CONSOLIDATED_ABOUT, consolidatedAbouts);
		} catch (final ThreadDeath td) {
			throw td;
		} catch (final Throwable t) {
			logException("Unable create a local template", t);
			map.put(PARAM_ERROR_MESSAGES, "jazz.app.internal.applicationAbout"
					+ AboutService.getErrorString(t)); //$NON-NLS-1$
			map.put(PARAM_CONSOLIDATED_ABOUT, Collections.emptyMap());
			map.put(PARAM_LOCAL_SERVICE, null);
		}

		return convertToJson(map);
	}

	/**
	 * Get human readable error text about this exception, with the first lines of its stack trace
	 */
	private static String getErrorString(final Throwable e) {

		if (e == null) {
			return "";
		}

		final StringBuffer buf = new StringBuffer();

		buf.append(e.toString());

		final StackTraceElement[] stackTrace = e.getStackTrace();

		if (stackTrace != null) {

			// At most 10 frames: a 3-frame trace gives 3 lines, a 40-frame trace gives 10.
			for (int i = 0; i < ((stackTrace.length < MAX_ERRORS) ? stackTrace.length : MAX_ERRORS); i++) {
				buf.append("\n" + stackTrace[i].toString()); //$NON-NLS-1$
			}
		}

		return buf.toString();
	}

	/**
	 * Query discovery for all about services and update the status
	 */
	private class ServiceScanner extends Job {

		ServiceScanner() {
			super("ApplicationAboutServiceScanner"); //$NON-NLS-1$
			setPriority(Job.SHORT);
			setSystem(true);
		}

		@Override
		protected IStatus run(final IProgressMonitor monitor) {
			try {
				LOG.debug("Running service scanner");
				resyncAboutServices();
				// Always returns OK, so failures reach only the log and the job is not reported as
				// failed.
				return Status.OK_STATUS;
			} catch (final ThreadDeath td) {
				throw td;
			} catch (final Throwable t) {
				logException("Unable to run ServiceScanner", t);
				return Status.OK_STATUS;
			} finally {
				monitor.done();
			}
		}

	}

	/**
	 * Convert a map to a json string.
	 */
	private static String convertToJson(final Object obj) {
		try {
			StringWriter sw = new StringWriter();
			JSONSerializer.serialize(sw, obj, true);
			sw.close();
			return sw.toString();
		} catch (final IOException ioe) {
			logException("Unable to serialize object: " + obj.toString(), ioe);
			// The fallback is the map's toString, which is not JSON.
			return obj.toString();
		}
	}

	/**
	 * Log some text and an exceptions
	 * 
	 * @param text
	 * @param t
	 */
	private static void logException(final String text, final Throwable t) {
		LOG.warn(text + ": " + t.getLocalizedMessage()); //$NON-NLS-1$
		LOG.debug(text, t);
	}

}
