/*
 * Converts HTTP date headers to epoch milliseconds through HttpClient's DateUtils.
 */
package net.galbenia.ajax.internal.util;

import java.util.Date;

import org.apache.http.client.utils.DateUtils;

public class Util {

	/**
	 * Parses an HTTP date in any of the RFC 2616 forms; throws IllegalArgumentException on a bad
	 * date.
	 */
	public static long parseTimeRFC2616(String time) {
		Date date = DateUtils.parseDate(time);
		// DateUtils.parseDate reports an unparsable date with null; here that null becomes an
		// exception.
		if (date == null) {
			throw new IllegalArgumentException("Not an HTTP date: " + time);
		}
		return date.getTime();
	}
}
