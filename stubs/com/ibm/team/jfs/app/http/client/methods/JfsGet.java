/*
 * Stand-in for outside code: a GET asking for one content type.
 */
package com.ibm.team.jfs.app.http.client.methods;

import org.apache.http.client.methods.HttpGet;

public class JfsGet extends HttpGet {

	public JfsGet(String uri, String acceptType) {
		super(uri);
		addHeader("Accept", acceptType);
	}
}
