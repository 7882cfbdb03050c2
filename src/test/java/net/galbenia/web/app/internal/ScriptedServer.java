/*
 * Tests queue answers with answer() before any request arrives, then read requests and
 * lastRequestHeaders after the client calls return. The handler runs on the server's threads,
 * which is why those two fields are volatile for the test thread. url() gives the base address,
 * and stop() releases the port.
 */
package net.galbenia.web.app.internal;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A test HTTP server on a free port: answers the queued answers in turn, repeating the last one,
 * and counts the requests.
 */
public class ScriptedServer {

	private final HttpServer server;
	/**
	 * Each entry is exactly the array given to answer: status, body, then header name and value
	 * pairs.
	 */
	private final Deque<String[]> answers = new ArrayDeque<String[]>();
	public volatile int requests;
	public volatile Headers lastRequestHeaders;

	public ScriptedServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			requests++;
			lastRequestHeaders = exchange.getRequestHeaders();
			// An answer is removed only while more than one remains, so the last one is kept and
			// repeated. At least one answer must be queued before the first request.
			String[] answer = answers.size() > 1 ? answers.poll() : answers.peek();
			// Header pairs start at index 2, so the array needs an even length.
			for (int i = 2; i < answer.length; i += 2) {
				exchange.getResponseHeaders().add(answer[i], answer[i + 1]);
			}
			byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
			// A length of -1 tells HttpServer there is no body; 0 would mean a chunked body.
			exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	/**
	 * Queues an answer: the status, the body, then header names and values.
	 */
	public ScriptedServer answer(String... statusBodyHeaders) {
		answers.add(statusBodyHeaders);
		return this;
	}

	public String url() {
		// The context "/" matches every path, so any path under this URL is answered.
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}
}
