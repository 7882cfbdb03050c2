/*
 * Stand-in for outside code: response helpers of the application framework.
 */
package com.ibm.team.jfs.app.http.util;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class HttpResponseUtil {

	/**
	 * Releases the response's connection by consuming what is left of its body; takes null.
	 */
	public static void finalize(HttpResponse response) {
		if (response != null) {
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}
}
