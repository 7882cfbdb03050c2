/*
 * Stand-in for outside code: the application framework's HTTP client. It hands on to httpclient's
 * DefaultHttpClient, with a pooling connection manager since one client serves several threads.
 */
package com.ibm.team.jfs.app.http.client;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public class JazzHttpClient extends DefaultHttpClient {

	public JazzHttpClient() {
		super(new PoolingClientConnectionManager());
	}

	/**
	 * A context holding this client's cookie store and credentials, that callers may share
	 * between their requests.
	 */
	public HttpContext createDefaultHttpContext() {
		return createHttpContext();
	}
}
