/*
 * Picks the time from which a response's content counts as valid, preferring the response's own
 * headers over the caller's fallback.
 */
package net.galbenia.ajax.internal.util;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * The time from which a response's content is valid.
 */
public class CacheWindow {

	private final long lastModified;

	private CacheWindow(long lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * From the Last-Modified header, else the Date header, else the given time, else (given 0) now;
	 * never 0.
	 */
	public static CacheWindow forResponse(HttpResponse response, long defaultLastModified) {
		for (String name : new String[] {"Last-Modified", "Date"}) {
			Header header = response.getFirstHeader(name);
			try {
				// A header that is present but unparsable makes parseTimeRFC2616 throw, and the
				// loop moves on, so a bad Last-Modified falls back to Date.
				if (header != null) {
					return new CacheWindow(Util.parseTimeRFC2616(header.getValue()));
				}
			} catch (IllegalArgumentException e) {
				// try the next header
			}
		}
		// A default of 0 means none was given, so the current time is used.
		return new CacheWindow(defaultLastModified != 0 ? defaultLastModified : System.currentTimeMillis());
	}

	public long getLastModified() {
		return lastModified;
	}
}
