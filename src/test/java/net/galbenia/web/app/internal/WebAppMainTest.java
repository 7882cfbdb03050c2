/*
 * Starts the web application once under the context /web on a free port and checks each endpoint
 * over real HTTP, with no discovery service configured: the about document with caching,
 * localization and gzip, the consolidated about JSON, JavaScript modules, discovery entries, login
 * status pages, global navigation wrapping and the navigation JSP. The static get and body helpers
 * are package-visible and are also used by DiscoveryTest. A few tests call handlers directly,
 * passing proxies built by answering.
 */
package net.galbenia.web.app.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletRequest;

import net.galbenia.ajax.model.IAjaxModule;
import net.galbenia.ajax.model.IAjaxModuleContext;
import net.galbenia.ajax.model.IAjaxModuleHttpRequest;
import net.galbenia.web.app.internal.nav.GlobalNavAjaxModuleHandler;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.simple.JSONValue;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * Each job over HTTP, through the started program, without a discovery service.
 */
public class WebAppMainTest {

	private static Server server;
	static String base;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets Jetty choose a free port, which is then read back from the first connector.
		server = WebAppMain.start(0, "/web");
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/web";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Headers come as name, value pairs. Calling getResponseCode sends the request at once, so the
	 * caller can read the status and headers right away.
	 */
	static HttpURLConnection get(String url, String... headers) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		for (int i = 0; i < headers.length; i += 2) {
			connection.setRequestProperty(headers[i], headers[i + 1]);
		}
		connection.getResponseCode();
		return connection;
	}

	static String body(HttpURLConnection connection) throws IOException {
		// HttpURLConnection throws from getInputStream when the status is 400 or above, so error
		// bodies are read from getErrorStream.
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		// HttpURLConnection does not decompress gzip on its own, so it is decoded here.
		if ("gzip".equals(connection.getContentEncoding())) {
			in = new GZIPInputStream(in);
		}
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void aboutDocument() throws Exception {
		HttpURLConnection connection = get(base + "/application-about");
		String about = body(connection);
		assertEquals(200, connection.getResponseCode());
		assertEquals("public, max-age=300", connection.getHeaderField("Cache-Control"));
		assertTrue(about, about.contains("rdf:about=\"" + base + "/application-about\""));
		assertTrue(about, about.contains("<dcterms:title>Web Application</dcterms:title>"));
		assertTrue(about, about.contains("</oslc:Publisher></rdf:RDF>"));
	}

	@Test
	public void aboutInstanceNameLookupClosesItsDiscoveryConnection() throws Exception {
		// A raw ServerSocket answers the discovery lookup, so the test can see whether the
		// application closes its connection.
		try (ServerSocket discovery = new ServerSocket(0)) {
			System.setProperty("discovery.url", "http://localhost:" + discovery.getLocalPort() + "/discovery");
			System.setProperty("frontside.url", base);
			// The about request runs on another thread because it waits on the discovery lookup,
			// which this thread must answer.
			CompletableFuture<Integer> about = CompletableFuture.supplyAsync(() -> {
				try {
					return get(base + "/application-about").getResponseCode();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			try (Socket connection = discovery.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				// Reads up to the blank line that ends the request headers. A GET request carries
				// no body.
				while (!request.readLine().isEmpty()) {
				}
				String rdf = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"/>";
				// rdf.length() counts characters, which equals the byte count because the string
				// is ASCII.
				connection.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + rdf.length() + "\r\n\r\n" + rdf).getBytes(StandardCharsets.UTF_8));
				// With a 10 s timeout, a connection left open fails the read instead of hanging
				// the test.
				connection.setSoTimeout(10000);
				// A result of -1 means the application closed the connection after reading the
				// response.
				assertEquals(-1, request.read());
			}
			assertEquals(200, (int) about.get());
		} finally {
			// Clears the settings so the other tests in this class still run without discovery.
			System.clearProperty("discovery.url");
			System.clearProperty("frontside.url");
		}
	}

	@Test
	public void aboutDocumentIsLocalizedAndCompressed() throws Exception {
		HttpURLConnection connection = get(base + "/application-about", "Accept-Language", "fr", "Accept-Encoding", "gzip");
		assertEquals("gzip", connection.getContentEncoding());
		String about = body(connection);
		assertTrue(about, about.contains("<dcterms:title>Application Web</dcterms:title>"));
		// The English title stays available next to the French one.
		assertTrue(about, about.contains("<jfs:nonLocalizedTitle>Web Application</jfs:nonLocalizedTitle>"));
	}

	@Test
	public void consolidatedAboutJson() throws Exception {
		Map<?, ?> json = (Map<?, ?>) JSONValue.parse(body(get(base + "/consolidated-about")));
		assertEquals(base + "/application-about", json.get("local"));
		// containsKey tells a present but null "errors" apart from a missing key.
		assertTrue(json.containsKey("errors"));
		assertNull(json.get("errors"));
		// The "local" value is also the key of the local entry inside "abouts".
		Map<?, ?> local = (Map<?, ?>) ((Map<?, ?>) json.get("abouts")).get(json.get("local"));
		assertEquals("Web Application", local.get("title"));
		assertEquals(base, local.get("contextRoot"));
	}

	@Test
	public void aboutJavaScriptModule() throws Exception {
		HttpURLConnection connection = get(base + "/resources/jazz.app.internal.applicationAbout");
		String module = body(connection);
		assertEquals("application/javascript;charset=UTF-8", connection.getContentType());
		assertTrue(connection.getHeaderField("ETag") != null);
		assertTrue(module, module.startsWith("dojo.provide(\"jazz.app.internal.applicationAbout\");"));
		assertTrue(module, module.contains("dojo.setObject(\"jazz.app.internal.applicationAbout\", {\"abouts\""));
	}

	@Test
	public void personalDashboardsEntry() throws Exception {
		String entry = body(get(base + "/resources/jazz.app.discovery.PersonalDashboards"));
		assertTrue(entry, entry.contains("dojo.setObject(\"jazz.app.discovery.PersonalDashboards\", \"\");"));
		// Only named services have entries; any other name under jazz.app.discovery gets a 404.
		assertEquals(404, get(base + "/resources/jazz.app.discovery.Other").getResponseCode());
	}

	@Test
	public void loginStatusPages() throws Exception {
		HttpURLConnection required = get(base + "/authrequired");
		assertEquals("authrequired", required.getHeaderField(LoginPageStatusHandler.X_AUTH_MSG));
		// The cookie path follows the context path /web.
		assertEquals("JazzFormAuth=Form; Path=/web", required.getHeaderField("Set-Cookie"));
		assertTrue(body(required).contains("authrequired"));
		HttpURLConnection failed = get(base + "/authfailed");
		assertEquals("authfailed", failed.getHeaderField(LoginPageStatusHandler.X_AUTH_MSG));
		assertNull(failed.getHeaderField("Set-Cookie"));
	}

	@Test
	public void loginStatusCookieIsSecureWhenTheSettingAsks() throws Exception {
		// The server is already running, so the setting is taken from this request onward. It is
		// cleared in finally so it cannot reach other tests.
		System.setProperty("oauth.secureCookies", "true");
		try {
			assertEquals("JazzFormAuth=Form; Path=/web; Secure", get(base + "/authrequired").getHeaderField("Set-Cookie"));
		} finally {
			System.clearProperty("oauth.secureCookies");
		}
	}

	@Test(expected = IllegalStateException.class)
	public void loginStatusRefusesOtherPaths() {
		new LoginPageStatusHandler().checkStatus((HttpServletRequest) answering(HttpServletRequest.class, "/login"), null);
	}

	@Test
	public void globalNavWrapsAnotherModule() throws Exception {
		// The module id and the rest of the path are split out of the request path and passed on
		// as parameters, and the wrapped module's output comes before the widget assignment.
		assertEquals("module plugin.dashboard\n"
				+ "parameter dashboardPathInfo=/mine/list\n"
				+ "parameter wrappedModuleId=plugin.dashboard\n"
				+ "parameter wrappedPathInfo=/mine/list\n"
				+ "dojo.provide(\"net.galbenia.ajax.service._globalNavWidget\");\n"
				+ "net.galbenia.ajax.service._globalNavWidget = \"plugin.dashboard.DashboardWidget\";\n",
				body(get(base + "/modules/net.galbenia.ajax.GlobalNav/plugin.dashboard/mine/list")));
	}

	@Test
	public void globalNavWithoutAModuleToWrap() throws Exception {
		String nothing = "dojo.provide(\"net.galbenia.ajax.service._globalNavWidget\");\n"
				+ "net.galbenia.ajax.service._globalNavWidget = null;\n";
		// With no module segment, or with the GlobalNav module trying to wrap itself, no module is
		// wrapped and the widget is null.
		assertEquals(nothing, body(get(base + "/modules/net.galbenia.ajax.GlobalNav")));
		assertEquals(nothing, body(get(base + "/modules/net.galbenia.ajax.GlobalNav/net.galbenia.ajax.GlobalNav/mine")));
		// With one segment, both path info parameters are empty strings.
		String oneSegment = body(get(base + "/modules/net.galbenia.ajax.GlobalNav/plugin.dashboard"));
		assertTrue(oneSegment, oneSegment.startsWith("module plugin.dashboard\nparameter dashboardPathInfo=\n"
				+ "parameter wrappedModuleId=plugin.dashboard\nparameter wrappedPathInfo=\n"));
	}

	@Test
	public void globalNavBeforeTheRegistryIsRegistered() {
		GlobalNavAjaxModuleHandler globalNav = new GlobalNavAjaxModuleHandler();
		// Every BundleContext method answers null.
		globalNav.start((BundleContext) answering(BundleContext.class, null));
		StringBuilder parameters = new StringBuilder();
		// Every method of the module answers the path pattern, and every method of the request
		// answers "/plugin.dashboard/mine".
		globalNav.process((IAjaxModule) answering(IAjaxModule.class, "/{wrappedModuleId}/{wrappedPathInfo}"), new IAjaxModuleContext() {
			public void addAjaxModule(String id) {
				parameters.append("module ").append(id);
			}

			public void addContextParameters(String name, String value) {
				parameters.append(name).append('=').append(value);
			}
		}, (IAjaxModuleHttpRequest) answering(IAjaxModuleHttpRequest.class, "/plugin.dashboard/mine"));
		// The expected text shows the handler added only the module id parameter: it never called
		// addAjaxModule and added no path info.
		assertEquals("wrappedModuleId=plugin.dashboard", parameters.toString());
	}

	/**
	 * An implementation of the interface whose every method answers the value.
	 */
	private static Object answering(Class<?> type, Object value) {
		// The handler ignores the method and its arguments. The value must suit the return type of
		// every method actually called: a mismatched type throws ClassCastException, and null for
		// a primitive type throws NullPointerException.
		return Proxy.newProxyInstance(WebAppMainTest.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> value);
	}

	@Test
	public void navigationMenuBar() throws Exception {
		String page = body(get(base + "/nav.jsp?app=ccm"));
		assertTrue(page, page.contains("<li id=\"home\">Home</li>\n\t<li id=\"plans\">Plans</li>\n\t<li id=\"reports\">Reports</li>"));
	}

	@Test
	public void customNavbar() throws Exception {
		// Reads the same page as navigationMenuBar and checks the custom navbar part.
		String page = body(get(base + "/nav.jsp?app=ccm"));
		assertTrue(page, page.contains("<p>Custom navbar</p>"));
	}

	@Test
	public void tagsFailForAnUnknownApplication() throws Exception {
		// An unknown application makes the page fail with status 500.
		assertEquals(500, get(base + "/nav.jsp?app=unknown").getResponseCode());
	}
}
