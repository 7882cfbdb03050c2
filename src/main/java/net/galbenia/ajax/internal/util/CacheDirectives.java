/*
 * Collects the Cache-Control directives of an HttpClient response into flags and a max-age,
 * reading every Cache-Control header and each comma-separated element in it.
 */
package net.galbenia.ajax.internal.util;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;

/**
 * The Cache-Control directives of a response.
 */
public class CacheDirectives {

	public boolean isPrivate;
	public boolean noCache;
	public boolean noStore;
	/**
	 * In seconds; null when absent or not a number.
	 */
	public Long maxAge;

	public static CacheDirectives create(HttpResponse response) {
		CacheDirectives directives = new CacheDirectives();
		for (Header header : response.getHeaders("Cache-Control")) {
			for (HeaderElement element : header.getElements()) {
				// Names are lowercased and the flags are ORed together, so "Private" in any of the
				// headers sets isPrivate.
				String name = element.getName().toLowerCase();
				directives.isPrivate |= name.equals("private");
				directives.noCache |= name.equals("no-cache");
				directives.noStore |= name.equals("no-store");
				if (name.equals("max-age")) {
					try {
						// A later max-age replaces an earlier one, and an unparsable one resets
						// it: "max-age=60, max-age=x" ends as null.
						directives.maxAge = Long.valueOf(element.getValue());
					} catch (NumberFormatException e) {
						directives.maxAge = null;
					}
				}
			}
		}
		return directives;
	}
}
