/*
 * Fetches and caches, per locale, a flat map of "about" fields such as title, version and icon
 * from a remote publisher URI. getAbout first asks getCache, which returns the stored error map
 * whenever one is set, or otherwise a per-locale result that has not expired. On a miss it issues
 * a GET with an Accept-Language header derived from the locale and parses the XML body into a map.
 * It stores that map through setCache, or records an error map on a non-200 status or any
 * throwable. setCache keeps etag as a change marker, taken from Last-Modified or from the result's
 * hash, and clears every locale when it changes. checkServerStatus clears a recorded error once
 * the URI answers 200 again, which lets fetching resume.
 */
package net.galbenia.web.app.internal.about;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.client.methods.JfsGet;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.xml.binding.BindingFactory;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import net.galbenia.ajax.internal.util.CacheDirectives;
import net.galbenia.ajax.internal.util.Util;
import net.galbenia.ajax.service.internal.discovery.resource.Publisher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.protocol.HttpContext;
import org.xml.sax.SAXException;

public class AboutService  {

	private final static String CONTENT_TYPE = "application/xml";
	
	private static final Log LOG = LogFactory.getLog(AboutService.class);
	private final String uri;
	private final String contextRoot;
	private final String instanceName;
	/**
	 * Guarded by the synchronized getCache and setCache. A null value means there is no usable
	 * entry for that locale.
	 */
	private final Map<Locale, CachedResult> cache = new HashMap<Locale, CachedResult>();
	/**
	 * While non-null, this overrides every locale's cache, so getAbout returns it without
	 * contacting the server until checkServerStatus clears it.
	 */
	private volatile Map<String, String> error = null;
	/**
	 * 0 means no marker yet; otherwise it holds a parsed Last-Modified time in milliseconds or the
	 * hash of a result map.
	 */
	private volatile long etag = 0;

	AboutService(String uri, String contextRoot, String instanceName) {
		this.uri = uri;
		this.contextRoot = contextRoot;
		this.instanceName = instanceName;
	}

	public String getUri() {
		return uri;
	}

	public String getInstanceName() {
		return instanceName;
	}

	
	private void setError(Map<String, String> error) {
		this.error = error;
	}

	private synchronized Map<String, String> getCache(Locale locale) {
		
		if (error != null) return error;
		
		CachedResult result = cache.get(locale);
		if (result == null) return null;

		// A stale entry stays in the map but yields null, which forces a refetch.
		return result.isFresh() ? result.getResult() : null;
	}

	private synchronized void setCache(Locale locale, HttpResponse response, Map<String, String> result) {
		if (result == null) {
			cache.put(locale, null);
			return;
		}
		
		Header lastModifiedHeader;
		long lastModified;
		
		lastModifiedHeader = response.getFirstHeader("Last-Modified");
		
		// Example: the first response carrying a Last-Modified header differs from etag 0, so all
		// locales are cleared and etag takes the time; a later response with the same time clears
		// nothing. An unparsable header gives -1, which also counts as a change.
		if (lastModifiedHeader != null) {
			lastModified = parseTime(lastModifiedHeader.getValue());
			
			if (lastModified != etag) {
				if (LOG.isDebugEnabled())
					LOG.debug("Last-Modified changed: " + lastModified + ", " + etag);
				etag = lastModified;
				cache.clear();
			}
		} else {
			// With no Last-Modified header, change is detected by comparing content with this
			// locale's previous entry, even a stale one. Any difference clears all locales and
			// re-keys etag to the new map's hash.
			CachedResult cr = cache.get(locale);
			
			if (cr != null) {
				if (!cr.getResult().equals(result)) {
					LOG.debug( "About modified");
					etag = result.hashCode();
					cache.clear();
				}
			} else if (etag == 0) {
				etag = result.hashCode();
			}
		}

		// create returns null for uncacheable responses, so the next getAbout for this locale
		// fetches again.
		cache.put(locale, CachedResult.create(result, response));

		error = null;
	}

	public boolean isError() {
		if (error != null)
			return true;
		return false;
	}

	public long getETag() {
		return etag;
	}
	
	public Map<String, String> getAbout(JazzHttpClient httpClient, HttpContext httpContext, Locale locale) {

		Map<String, String> result = getCache(locale);

		if (LOG.isDebugEnabled())
			LOG.debug("getAbout " + (result != null ? "(CACHE):" : "(DIRECT): ") + uri + ", " + locale.toString());
		
		if (result != null)
			return result;
		
		HttpResponse response = null;
		try {
			HttpUriRequest message = new JfsGet(uri, CONTENT_TYPE);
			// Converts the Java locale form to the HTTP language-tag form, for example en_US to
			// en-US.
			message.addHeader("Accept-Language", locale.toString().replace('_','-'));
			response = httpClient.execute(message, httpContext);
			
			if (response.getStatusLine().getStatusCode() == 200) {
				
				// Buffers the whole entity in memory before handing it to the XML binding.
				BufferedHttpEntity buf = new BufferedHttpEntity(response.getEntity());

				result = readAbout(buf.getContent());

				setCache(locale, response,result);

			} else {
				
				result = getError(response);
				
				setError(result);
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			
			logException("Unable to get about:" + uri + " - ", t);
			
			result = getError(t);
			
			setError(result);
			
			// finally still runs after this return and releases the response.
			return result;
		} finally {
			HttpResponseUtil.finalize(response);
		}

		return result;
		
	}

	private Map<String, String> readAbout(InputStream stream) throws ParserConfigurationException, IOException, SAXException {
		
		Publisher publisher = (Publisher) new BindingFactory().createBinding(Publisher.class, stream);
	
		HashMap<String, String> map = new HashMap<String, String>();
		
		
		map.put("title", publisher.getTitle());
		map.put("nonLocalizedTitle", publisher.getNonLocalizedTitle());
		map.put("description", publisher.getDescription());
		map.put("version", publisher.getVersion());
		map.put("identifier", publisher.getIdentifier());
		map.put("icon", publisher.getIcon());
		map.put("instanceName",publisher.getInstanceName());
		// contextRoot comes from this service, not from the publisher, so CachedResult.create can
		// name the entry in its debug log.
		map.put("contextRoot",contextRoot);
		return map;
	}

	
	
	private Map<String, String> getError(HttpResponse response) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("error" , "http");
		map.put("status" , response.getStatusLine().getStatusCode() + "");
		map.put("reason" , response.getStatusLine().getReasonPhrase());
		return map;
	}
	
	private Map<String, String> getError(Throwable t) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("error" , "exception");
		map.put("message" , getErrorString(t));
		return map;
	}

	
	private static final int MAX_ERRORS = 10;
	/**
	 * Returns t.toString() followed by at most MAX_ERRORS stack frames, each on its own line; for
	 * example, a 25-frame trace keeps its first 10 frames. A null throwable gives an empty string.
	 */
	public static String getErrorString(Throwable t) {
		if (t == null) return "";
		StringBuffer buf = new StringBuffer();
		buf.append(t.toString());
		StackTraceElement[] trace = t.getStackTrace();
		if (trace != null)
			for(int i=0;i<(trace.length < MAX_ERRORS ? trace.length : MAX_ERRORS) ;i++ )
				buf.append("\n" + trace[i].toString());
		return buf.toString();
	}

	public boolean checkServerStatus(JazzHttpClient httpClient, HttpContext httpContext) {
		
		// Probes only while an error is recorded, and returns true only on recovery to status 200.
		if (!isError())
			return false;
		
		HttpResponse response = null;
		
		try {
			HttpUriRequest message = new JfsGet(uri, CONTENT_TYPE);
			response = httpClient.execute(message, httpContext);
			if (response.getStatusLine().getStatusCode() != 200)
				return false;
			
			error = null;
			
			LOG.debug( "Service now available:" + uri);
	
			return true;
			
		} catch (ClientProtocolException  cpe) {
			LOG.debug("checkServerStatus:" + cpe.getLocalizedMessage());
			return false;
		} catch (IOException  ioe) {
			LOG.debug("checkServerStatus:" + ioe.getLocalizedMessage());
			return false;
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			logException("Unable to check server status:", t);
			return false;
		} finally {
			HttpResponseUtil.finalize(response);
		}
	}
	
	private static void logException(String message,  Throwable t) {
		
		// The warning carries only the short message; the full stack trace goes to debug.
		LOG.warn(message + t.getLocalizedMessage());
		
		LOG.debug(message, t);
	}
	
	private static class CachedResult {
		
		/**
		 * 20 minutes, which is 1,200,000 ms, used when the response gives no caching directive or
		 * Expires header.
		 */
		private final static long DEFAULT_CACHE_TIMEOUT = (20 * 60 * 1000);
				
		private final Map<String, String> result;
		private final long expires;
		
		private CachedResult(Map<String, String> result, long expires) {
			this.result = result;  
			this.expires = expires;
		}
		
		public Map<String, String> getResult() {
			return result;
		}
		
		public boolean isFresh() {
			if (System.currentTimeMillis() < expires)
				return true;
			
			return false;
		}
		
		public static CachedResult create(Map<String, String> result, HttpResponse response) {
			
			long expires = getExpires(response);

			if (LOG.isDebugEnabled()) {
				String name = (result != null && result.containsKey("contextRoot")) ? result.get("contextRoot") : "unknown";
				if(expires == 0) {
					LOG.debug("not caching : " + name);
				} else {
					LOG.debug("caching : " + name + ", expires: " + DateFormat.getInstance().format(new Date(expires)));
				}
			}
		
			// A result of null means "do not cache"; setCache stores that null in the map.
			return (expires == 0 || result == null) ? null : new CachedResult(result, expires);
		}
		
		
		/**
		 * Checks in priority order. private, no-cache or no-store returns 0. A positive max-age
		 * returns now plus max-age×1000, so max-age=300 gives now+300000. A present Expires header
		 * returns its parsed time, or 0 if that time is not positive. Anything else returns now
		 * plus the 20-minute default. A past Expires time is returned as is, so the entry is stale
		 * at once.
		 */
		private static long getExpires(HttpResponse response) {
			
			
			CacheDirectives cacheControl = CacheDirectives.create(response);

			if (cacheControl.isPrivate || cacheControl.noCache || cacheControl.noStore)
				return 0;

			if (cacheControl.maxAge != null && cacheControl.maxAge > 0)
				return System.currentTimeMillis() + (cacheControl.maxAge * 1000L);

			Header expires = response.getFirstHeader("Expires");

			if (expires != null) {
				long actual = parseTime(expires.getValue());
				if (actual > 0) return actual;
				return 0;
			}

			return System.currentTimeMillis() + DEFAULT_CACHE_TIMEOUT;
		
		}
		
	}

	/**
	 * Returns -1 on any parse failure, which callers treat as "no usable time".
	 */
	private static long parseTime(String time) {
		try {
			return Util.parseTimeRFC2616(time);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable e) {
			return -1;
		}
	}
	
	
}
