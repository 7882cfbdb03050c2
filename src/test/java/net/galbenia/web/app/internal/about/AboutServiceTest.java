/*
 * Checks how AboutService caches a remote about document per locale. Whether a result is reused
 * follows the response's Cache-Control and Expires headers. All locales are dropped when
 * Last-Modified or the body changes. An error result is kept until checkServerStatus reaches the
 * server. Each test counts the requests that reach a ScriptedServer to see whether a fetch was
 * served from the cache.
 */
package net.galbenia.web.app.internal.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import net.galbenia.web.app.internal.ScriptedServer;

import org.apache.http.client.utils.DateUtils;
import org.junit.Test;

public class AboutServiceTest {

	private final JazzHttpClient client = new JazzHttpClient();

	private static String about(String title) {
		return "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dcterms=\"http://purl.org/dc/terms/\"><dcterms:title>" + title + "</dcterms:title></rdf:RDF>";
	}

	private static String httpDate(long time) {
		// HTTP dates have one-second precision, so the times used here are whole seconds and read
		// back exactly.
		return DateUtils.formatDate(new Date(time));
	}

	/**
	 * Fetches twice and returns how many requests reached the server.
	 */
	private int requestsForTwoFetches(String... headers) throws Exception {
		// The array is laid out as ScriptedServer.answer expects: status, body, then header pairs.
		String[] answer = new String[headers.length + 2];
		answer[0] = "200";
		answer[1] = about("A");
		System.arraycopy(headers, 0, answer, 2, headers.length);
		ScriptedServer server = new ScriptedServer().answer(answer);
		AboutService service = new AboutService(server.url(), "/a", "A");
		assertEquals("A", service.getAbout(client, null, Locale.ENGLISH).get("title"));
		service.getAbout(client, null, Locale.ENGLISH);
		server.stop();
		// The counter can still be read after stop.
		return server.requests;
	}

	@Test
	public void cacheFollowsTheResponse() throws Exception {
		// Reuse happens for max-age, a future Expires, or no caching headers at all. A new request
		// is made for no-cache, private, no-store, or an Expires that cannot be parsed.
		assertEquals(1, requestsForTwoFetches("Cache-Control", "max-age=300"));
		assertEquals(2, requestsForTwoFetches("Cache-Control", "no-cache"));
		assertEquals(2, requestsForTwoFetches("Cache-Control", "private, max-age=300"));
		assertEquals(2, requestsForTwoFetches("Cache-Control", "no-store"));
		assertEquals(1, requestsForTwoFetches("Expires", httpDate(System.currentTimeMillis() + 60000)));
		assertEquals(2, requestsForTwoFetches("Expires", "soon"));
		assertEquals(1, requestsForTwoFetches());
	}

	@Test
	public void changedLastModifiedClearsEveryLocale() throws Exception {
		// The two answers differ only in Last-Modified, and the second one repeats for every later
		// request.
		ScriptedServer server = new ScriptedServer().answer("200", about("A"), "Cache-Control", "max-age=300", "Last-Modified", httpDate(1000000000000L))
				.answer("200", about("A"), "Cache-Control", "max-age=300", "Last-Modified", httpDate(2000000000000L));
		AboutService service = new AboutService(server.url(), "/a", "A");
		service.getAbout(client, null, Locale.ENGLISH);
		assertEquals(1000000000000L, service.getETag());
		// Request 2 returns a new Last-Modified, which drops the English entry. The second French
		// call is then served from the cache, and English makes request 3, giving 3 requests in
		// all.
		service.getAbout(client, null, Locale.FRENCH);
		service.getAbout(client, null, Locale.FRENCH);
		service.getAbout(client, null, Locale.ENGLISH);
		assertEquals(2000000000000L, service.getETag());
		assertEquals(3, server.requests);
		server.stop();
	}

	@Test
	public void changedBodyClearsEveryLocale() throws Exception {
		// An Expires a minute in the past makes the second answer stale as soon as it arrives.
		String expired = httpDate(System.currentTimeMillis() - 60000);
		ScriptedServer server = new ScriptedServer().answer("200", about("A"), "Cache-Control", "max-age=300").answer("200", about("A"), "Expires", expired)
				.answer("200", about("B"), "Cache-Control", "max-age=300");
		AboutService service = new AboutService(server.url(), "/a", "A");
		service.getAbout(client, null, Locale.FRENCH);
		service.getAbout(client, null, Locale.ENGLISH);
		long eTag = service.getETag();
		// Request 3 brings body B with a new ETag. Because the body changed, the cached French
		// entry from request 1 is dropped, so French makes request 4.
		assertEquals("B", service.getAbout(client, null, Locale.ENGLISH).get("title"));
		assertTrue(eTag != service.getETag());
		assertEquals("B", service.getAbout(client, null, Locale.FRENCH).get("title"));
		assertEquals(4, server.requests);
		server.stop();
	}

	@Test
	public void errorStaysUntilTheServerAnswersAgain() throws Exception {
		ScriptedServer server = new ScriptedServer().answer("500", "").answer("200", about("A"));
		AboutService service = new AboutService(server.url(), "/a", "A");
		Map<String, String> error = service.getAbout(client, null, Locale.ENGLISH);
		assertEquals("http", error.get("error"));
		assertEquals("500", error.get("status"));
		// The same error map comes back without another request.
		assertEquals(error, service.getAbout(client, null, Locale.ENGLISH));
		assertEquals(1, server.requests);
		// checkServerStatus makes the request that gets the 200, which clears the error.
		assertTrue(service.checkServerStatus(client, null));
		assertFalse(service.isError());
		assertEquals("A", service.getAbout(client, null, Locale.ENGLISH).get("title"));
		server.stop();

		// The stopped server's port no longer has a listener, so the connection fails.
		AboutService unreachable = new AboutService(server.url(), "/a", "A");
		assertEquals("exception", unreachable.getAbout(client, null, Locale.ENGLISH).get("error"));
		assertFalse(unreachable.checkServerStatus(client, null));
		assertTrue(unreachable.isError());
	}
}
