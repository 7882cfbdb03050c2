/*
 * Checks that a discovery entry resource asks the discovery service again only while its last
 * fetch has failed, and that a discovery query turns any answer other than 200 into an exception
 * carrying that status. Both tests use a ScriptedServer that plays its queued answers in order and
 * then repeats the last one, so its request count shows how many fetches actually reached the
 * service.
 */
package net.galbenia.web.app.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;

import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.service.internal.discovery.DiscoveryQuery;

import org.junit.Test;

public class DiscoveryEntryResourceTest {

	private static final String ENTRY = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:jd=\"http://galbenia.net/xmlns/prod/jazz/discovery/1.0/\""
			+ " xmlns:jui=\"http://galbenia.net/ns/ui/entry#\"><jui:PersonalDashboards><jd:service rdf:resource=\"http://localhost/dashboards\"/></jui:PersonalDashboards></rdf:RDF>";

	@Test
	public void queriesAgainOnlyAfterAFailedFetch() throws Exception {
		// The first request gets a 500 with no body, and every later one gets the RDF entry naming
		// the dashboards service. Since that answer repeats, only the request count can tell a
		// cached result from a fresh fetch.
		ScriptedServer discovery = new ScriptedServer().answer("500", "").answer("200", ENTRY, "Content-Type", "application/rdf+xml");
		// The discovery location is set before the resource is created and written.
		System.setProperty("discovery.url", discovery.url());
		DiscoveryEntryResource resource = new DiscoveryEntryResource(DiscoveryEntryResource.DiscoveredService.PersonalDashboards);
		StringBuilder failed = new StringBuilder();
		resource.write(failed, new RenderContext(null));
		// A failed fetch still writes the entry, with an empty string as its value.
		assertTrue(failed.toString(), failed.toString().contains("\"jazz.app.discovery.PersonalDashboards\", \"\""));
		StringBuilder found = new StringBuilder();
		resource.write(found, new RenderContext(null));
		resource.write(new StringBuilder(), new RenderContext(null));
		// Three writes but two requests: the write after the 500 fetched again, and the successful
		// result was kept for the third write.
		assertEquals(2, discovery.requests);
		assertTrue(found.toString(), found.toString().contains("\"jazz.app.discovery.PersonalDashboards\", \"http://localhost/dashboards\""));
		discovery.stop();
	}

	@Test
	public void discoveryAnswersOtherThan200CarryTheirStatus() throws Exception {
		// The 503 is served first and the 404 after it, so the loop order below matches the queued
		// order.
		ScriptedServer discovery = new ScriptedServer().answer("503", "").answer("404", "");
		for (int status : new int[] {503, 404}) {
			try {
				DiscoveryQuery.query(discovery.url(), new JazzHttpClient(), null, "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/Application", true);
				fail();
			} catch (DiscoveryQuery.DiscoveryQueryException e) {
				assertEquals(status, e.getStatusCode());
			}
		}
		assertEquals(2, discovery.requests);
		// Only the last request's headers are kept, so this checks the second query.
		assertEquals("max-age=0", discovery.lastRequestHeaders.getFirst("Cache-Control"));
		discovery.stop();
	}
}
