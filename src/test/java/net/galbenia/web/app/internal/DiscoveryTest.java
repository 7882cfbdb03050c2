/*
 * Runs two application instances against one discovery server: A inside this JVM and B as a child
 * Java process, plus a third registered address where nothing listens. The setup order matters:
 * the discovery server starts first, then B is launched with its settings as arguments, then A
 * starts from this JVM's system properties, and finally the setup polls until B's about page
 * answers. The tests then check A's about document, the consolidated about JSON that gathers every
 * registration, and a discovery entry that points at B.
 */
package net.galbenia.web.app.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import discovery.DiscoveryServer;

/**
 * Instance A, in this JVM, and instance B, in another, registered in the discovery stand-in with
 * the sample registrations of stubs/discovery on free ports.
 */
public class DiscoveryTest {

	private static HttpServer discovery;
	private static Process instanceB;
	private static Server instanceA;
	private static String a, b, gone;

	/**
	 * Port 0 makes the system choose an unused port, which is read and then released so an
	 * instance can bind it.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// lets a request name another host, as one through a front door would
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
		// Nothing is ever started on portGone, so requests to the gone address fail to connect.
		int portA = freePort(), portB = freePort(), portGone = freePort();
		a = "http://localhost:" + portA + "/a";
		b = "http://localhost:" + portB + "/b";
		gone = "http://localhost:" + portGone + "/gone";
		File registrations = File.createTempFile("registrations", ".xml");
		// Copies the sample registrations with their fixed URLs swapped for ones on the chosen
		// ports. This relies on the file holding exactly those three URL strings.
		Files.writeString(registrations.toPath(), Files.readString(Paths.get("stubs/discovery/registrations.xml"))
				.replace("http://localhost:8081/a", a).replace("http://localhost:8082/b", b).replace("http://localhost:8089/gone", gone));
		discovery = DiscoveryServer.start(0, registrations);
		String discoveryUrl = "http://localhost:" + discovery.getAddress().getPort() + "/discovery";

		// B runs in its own JVM, so it gets its settings as -D arguments. Its merged output goes
		// to a temporary log file so the child never waits on an unread pipe.
		instanceB = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "-Dport=" + portB, "-DcontextPath=/b",
				"-Ddiscovery.url=" + discoveryUrl, "-Dfrontside.url=" + b, "-Dapplication.name=Beta", WebAppMain.class.getName())
				.redirectErrorStream(true).redirectOutput(File.createTempFile("instanceB", ".log")).start();
		// A is started in this JVM, so it takes the same settings from system properties, which
		// must be set before WebAppMain.start.
		System.setProperty("discovery.url", discoveryUrl);
		System.setProperty("frontside.url", a);
		instanceA = WebAppMain.start(portA, "/a");
		// Waits up to 300 × 100 ms = 30 s for B to come up. On timeout the loop just ends, and the
		// tests that need B then fail.
		for (int i = 0; i < 300 && !aboutOfBIsUp(); i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Any exception, such as a refused connection while B is still starting, counts as not up.
	 */
	private static boolean aboutOfBIsUp() {
		try {
			return WebAppMainTest.get(b + "/application-about").getResponseCode() == 200;
		} catch (Exception e) {
			return false;
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		instanceA.stop();
		instanceB.destroy();
		discovery.stop(0);
	}

	@Test
	public void aboutDocumentNamesTheDiscoveredInstance() throws Exception {
		String about = WebAppMainTest.body(WebAppMainTest.get(a + "/application-about"));
		assertTrue(about, about.contains("<jfs:instanceName>Alpha</jfs:instanceName>"));
		// With discovery the cache lifetime is 604800 s (seven days), against the max-age=300
		// checked in WebAppMainTest without discovery.
		assertEquals("public, max-age=604800", WebAppMainTest.get(a + "/application-about").getHeaderField("Cache-Control"));
	}

	@Test
	public void consolidatedAboutJoinsTheRegisteredApplications() throws Exception {
		String port = a.split(":|/")[4];
		// Sending a Host header through HttpURLConnection works only because start set
		// sun.net.http.allowRestrictedHeaders.
		Map<?, ?> json = (Map<?, ?>) JSONValue.parse(WebAppMainTest.body(WebAppMainTest.get(a + "/consolidated-about", "Host", "frontdoor:" + port)));
		// the frontside URL, not the request, chooses the local about service
		assertEquals(a + "/application-about", json.get("local"));
		Map<?, ?> abouts = (Map<?, ?>) json.get("abouts");
		// There is one entry per registration: A, B and gone.
		assertEquals(3, abouts.size());
		assertEquals("Alpha", ((Map<?, ?>) abouts.get(a + "/application-about")).get("instanceName"));
		assertEquals("Beta", ((Map<?, ?>) abouts.get(b + "/application-about")).get("title"));
		// Gone has no listener, so its entry records the kind of failure instead of about data.
		assertEquals("exception", ((Map<?, ?>) abouts.get(gone + "/application-about")).get("error"));
	}

	@Test
	public void personalDashboardsEntryHoldsTheDiscoveredService() throws Exception {
		String entry = WebAppMainTest.body(WebAppMainTest.get(a + "/resources/jazz.app.discovery.PersonalDashboards"));
		assertTrue(entry, entry.contains("\"jazz.app.discovery.PersonalDashboards\", \"" + b + "/dashboards\""));
	}
}
