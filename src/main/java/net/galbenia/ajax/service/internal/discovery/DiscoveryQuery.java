/*
 * Runs a single GET against a discovery service for the entries of one type and returns the answer
 * body as an in-memory stream.
 */
package net.galbenia.ajax.service.internal.discovery;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Asks the discovery service for the registered entries of a type.
 */
public class DiscoveryQuery {

	public static InputStream query(String discoveryUrl, JazzHttpClient httpClient, HttpContext httpContext, String type) throws IOException {
		// The same query, without the max-age=0 request header.
		return query(discoveryUrl, httpClient, httpContext, type, false);
	}

	/**
	 * GET discoveryUrl?type=type as application/rdf+xml; revalidate asks caches on the way to
	 * check with the service. Returns the whole answer; a non-200 answer throws
	 * DiscoveryQueryException.
	 */
	public static InputStream query(String discoveryUrl, JazzHttpClient httpClient, HttpContext httpContext, String type, boolean revalidate) throws IOException {
		// Only the type is URL-encoded; discoveryUrl is used as given and must carry no query
		// string, since ?type= is appended to it.
		HttpGet get = new HttpGet(discoveryUrl + "?type=" + URLEncoder.encode(type, StandardCharsets.UTF_8));
		get.addHeader("Accept", "application/rdf+xml");
		if (revalidate) {
			get.addHeader("Cache-Control", "max-age=0");
		}
		HttpResponse response = null;
		try {
			response = httpClient.execute(get, httpContext);
			int status = response.getStatusLine().getStatusCode();
			// Any status but 200 throws, including 304 and the other 2xx codes.
			if (status != 200) {
				throw new DiscoveryQueryException(status, discoveryUrl);
			}
			// The whole body is copied into memory before the finally block runs, so the returned
			// stream does not depend on the response afterwards.
			return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
		} finally {
			// Runs on every path, with response still null when execute threw.
			HttpResponseUtil.finalize(response);
		}
	}

	/**
	 * A discovery answer other than 200.
	 */
	public static class DiscoveryQueryException extends IOException {

		private final int statusCode;

		public DiscoveryQueryException(int statusCode, String discoveryUrl) {
			super("Discovery service " + discoveryUrl + " answered " + statusCode);
			this.statusCode = statusCode;
		}

		public int getStatusCode() {
			return statusCode;
		}
	}
}
