/*
 * Starts the whole program in one process: a Felix OSGi framework used as a service registry, and
 * an embedded Jetty server whose servlets read from it. Startup loads applications and modules
 * from ajax.txt, registers the module registry and two module handlers as OSGi services, registers
 * JavaScript resource providers with Resource, then maps the JSP, about, resource, module and
 * login status servlets. At request time ModuleServlet finds a module in the registry and its
 * handler through an OSGi filter on pluginServiceId. Stopping the server runs a hook that stops
 * the navigation handler and the framework.
 */
package net.galbenia.web.app.internal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.IJazzAjaxFrameworkRegistry;
import net.galbenia.ajax.model.AjaxApplication;
import net.galbenia.ajax.model.AjaxApplicationPage;
import net.galbenia.ajax.model.IAjaxModule;
import net.galbenia.ajax.model.IAjaxModuleContext;
import net.galbenia.ajax.model.IAjaxModuleHandler;
import net.galbenia.ajax.model.IAjaxModuleHttpRequest;
import net.galbenia.ajax.model.IRequiredPropertyProvider;
import net.galbenia.ajax.model.JavaScriptResource;
import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.web.app.internal.about.AboutServlet;
import net.galbenia.web.app.internal.about.ConsolidatedAboutDynamicResource;
import net.galbenia.web.app.internal.about.ConsolidatedAboutServlet;
import net.galbenia.web.app.internal.nav.GlobalNavAjaxModuleHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.felix.framework.FrameworkFactory;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;

import plugin.dashboard.DashboardAjaxModuleHandler;

/**
 * Starts the plug-in: an OSGi framework whose context holds the Ajax module registry and the module
 * handlers, and embedded Jetty serving every job under the context path. Settings are system
 * properties: port (8080), contextPath (/web) and those of BootstrapProperties.
 */
public class WebAppMain {

	private static final Log LOG = LogFactory.getLog(WebAppMain.class);

	public static void main(String[] args) throws Exception {
		// Integer.getInteger reads the system property port, not an environment variable; 8080 is
		// used when it is absent or not a number.
		Server server = start(Integer.getInteger("port", 8080), System.getProperty("contextPath", "/web"));
		LOG.info("Started at " + server.getURI());
		// Blocks the main thread until the server stops.
		server.join();
	}

	/**
	 * Starts the program on the port, 0 for a free one; stopping the server stops it all.
	 */
	public static Server start(int port, String contextPath) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// A fresh temporary directory on each start holds the framework's bundle cache.
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
		// Clears that storage when the framework is first initialized.
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		final Framework framework = new FrameworkFactory().newFramework(config);
		// The framework must be started before its bundle context can register services.
		framework.start();
		final BundleContext bundleContext = framework.getBundleContext();

		final Registry registry = new Registry();
		// Modules are loaded before the registry is published, so no lookup sees a half-filled
		// map.
		load(registry);
		bundleContext.registerService(IJazzAjaxFrameworkRegistry.class.getName(), registry, null);
		final GlobalNavAjaxModuleHandler globalNav = new GlobalNavAjaxModuleHandler();
		// Started with the bundle context here and stopped with the same context in the server's
		// stop hook.
		globalNav.start(bundleContext);
		// These ids are what a module's handler id must equal to reach the handler.
		registerHandler(bundleContext, "globalNav", globalNav);
		registerHandler(bundleContext, "dashboard", new DashboardAjaxModuleHandler());

		// Only providers are registered; each resource is created on its first request through
		// Resource.resolve.
		Resource.register(JavaScriptResource.TYPE, "jazz.app.discovery.PersonalDashboards", new DynamicResources());
		Resource.register(JavaScriptResource.TYPE, "jazz.app.internal.applicationAbout", new ConsolidatedAboutDynamicResource());

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath(contextPath);
		// Static files and JSPs come from the webapp folder on the class path.
		context.setResourceBase(WebAppMain.class.getResource("/webapp").toExternalForm());
		context.setClassLoader(WebAppMain.class.getClassLoader());
		// The servlet-standard temp directory attribute gives the JSP engine a place to write
		// compiled pages.
		context.setAttribute("javax.servlet.context.tempdir", Files.createTempDirectory("jsp").toFile());
		// Initializes the Jasper JSP engine when the context starts, which JettyJspServlet needs
		// in order to serve *.jsp.
		context.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
		context.addServlet(JettyJspServlet.class, "*.jsp");
		context.addServlet(new ServletHolder(new AboutServlet("/application-about")), "/application-about");
		context.addServlet(new ServletHolder(new ConsolidatedAboutServlet("/consolidated-about")), "/consolidated-about");
		context.addServlet(new ServletHolder(new JavaScriptServlet()), "/resources/*");
		context.addServlet(new ServletHolder(new ModuleServlet(bundleContext, registry)), "/modules/*");
		// One holder under two paths, so both paths share one servlet instance.
		ServletHolder loginStatus = new ServletHolder(new LoginStatusServlet());
		context.addServlet(loginStatus, "/authrequired");
		context.addServlet(loginStatus, "/authfailed");

		// Port 0 lets the system pick a free port; server.getURI() shows which one.
		Server server = new Server(port);
		server.setHandler(context);
		// A bean whose doStop runs when the server stops, which ties the framework's life to the
		// server's.
		server.addBean(new AbstractLifeCycle() {
			@Override
			protected void doStop() throws Exception {
				globalNav.stop(bundleContext);
				framework.stop();
			}
		});
		// Registers a JVM shutdown hook, so ending the process also stops the server and, through
		// the bean above, the framework.
		server.setStopAtShutdown(true);
		server.start();
		return server;
	}

	private static void registerHandler(BundleContext bundleContext, String pluginServiceId, IAjaxModuleHandler handler) {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		// OSGi takes service properties as a Dictionary, hence the Hashtable; ModuleServlet
		// matches this key with the filter (pluginServiceId=<handler id>).
		properties.put("pluginServiceId", pluginServiceId);
		bundleContext.registerService(IAjaxModuleHandler.class.getName(), handler, properties);
	}

	/**
	 * Registers the applications and modules of the data file ajax.txt.
	 */
	private static void load(Registry registry) throws IOException {
		// A relative name, so ajax.txt is looked up in this class's package on the class path.
		BufferedReader reader = new BufferedReader(new InputStreamReader(WebAppMain.class.getResourceAsStream("ajax.txt"), StandardCharsets.UTF_8));
		for (String line; (line = reader.readLine()) != null;) {
			// Fields are pipe-separated, as in "application|home|dash=Dashboards|about=About" or
			// "module|<id>|<handler id>|<widget class>|<path info template>"; lines of any other
			// kind are ignored.
			String[] fields = line.split("\\|");
			if (fields[0].equals("application")) {
				List<AjaxApplicationPage> pages = new ArrayList<AjaxApplicationPage>();
				for (int i = 2; i < fields.length; i++) {
					// Limit 2 splits at the first '=' only, so "about=A=B" keeps the title "A=B".
					String[] page = fields[i].split("=", 2);
					pages.add(new AjaxApplicationPage(page[0], page[1]));
				}
				// Applications go to the Resource registry under type ajax/application, not to the
				// module registry.
				Resource.register(new AjaxApplication(fields[1], pages));
			} else if (fields[0].equals("module")) {
				// A repeated module id replaces the module of the earlier line.
				registry.modules.put(fields[1], new AjaxModule(fields[1], fields[2], fields[3], fields[4]));
			}
		}
		reader.close();
	}

	/**
	 * Serves the JavaScript resource whose id is the path info, with its cache state as
	 * Last-Modified and ETag; 404 for an unknown id.
	 */
	static class JavaScriptServlet extends HttpServlet {

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// Path info "/foo" gives the id "foo"; the id keeps any further slashes, so "/a/b"
			// gives "a/b".
			Resource resource = Resource.resolve(JavaScriptResource.TYPE, String.valueOf(request.getPathInfo()).substring(1));
			if (resource == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			RenderContext context = new RenderContext(request);
			Resource.State state = new Resource.State();
			resource.getState(context, state);
			// A State that merged nothing stays at 0, and then no Last-Modified header is sent.
			if (state.getLastModified() > 0) {
				response.setDateHeader("Last-Modified", state.getLastModified());
			}
			response.setHeader("ETag", state.getETag());
			// Set before getWriter, so the writer encodes in UTF-8.
			response.setContentType("application/javascript;charset=UTF-8");
			resource.write(response.getWriter(), context);
		}
	}

	/**
	 * The login status pages: the status handler first, then a short page.
	 */
	static class LoginStatusServlet extends HttpServlet {

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			// A fresh handler is made for each request; when it answers the request itself,
			// nothing more is written.
			if (!new LoginPageStatusHandler().checkStatus(request, response)) {
				response.setContentType("text/html;charset=UTF-8");
				// Shows the value of the response header named by X_AUTH_MSG, as the handler left
				// it.
				response.getWriter().write("<html><body><p>" + response.getHeader(LoginPageStatusHandler.X_AUTH_MSG) + "</p></body></html>\n");
			}
		}
	}

	/**
	 * Serves /<module id>[/<path info>]: hands the module to the handler registered under its
	 * handler id and answers what the module context collected, then the handler's required
	 * property script where it gives one; 404 for an unknown module or handler.
	 */
	static class ModuleServlet extends HttpServlet {

		private final BundleContext bundleContext;
		private final Registry registry;

		ModuleServlet(BundleContext bundleContext, Registry registry) {
			this.bundleContext = bundleContext;
			this.registry = registry;
		}

		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String path = String.valueOf(request.getPathInfo());
			// Searching from index 1 skips the leading slash: "/dash/a/b" gives slash 5, module id
			// "dash" and module path info "/a/b"; "/dash" gives -1, the id "dash" and null path
			// info.
			int slash = path.indexOf('/', 1);
			IAjaxModule module = registry.findAjaxModule(slash < 0 ? path.substring(1) : path.substring(1, slash));
			ServiceReference[] references = null;
			try {
				// getServiceReferences returns null when no service matches, so an unknown module
				// and a module without a handler both end in the 404 below.
				references = module == null ? null : bundleContext.getServiceReferences(IAjaxModuleHandler.class.getName(), "(pluginServiceId=" + module.getHandlerId() + ")");
			} catch (Exception e) {
				// Reached only with a module, since the lookup runs only then; a filter that fails
				// to parse leaves references null.
				LOG.warn("Unable to find the handler of " + module.getId() + ": " + e.getLocalizedMessage());
			}
			if (references == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			// When several handlers share one id, the first reference returned is used.
			final IAjaxModuleHandler handler = (IAjaxModuleHandler) bundleContext.getService(references[0]);
			final IAjaxModuleHttpRequest moduleRequest = new ModuleHttpRequest(request, slash < 0 ? null : path.substring(slash));
			// Set before getWriter, so the lines go out in UTF-8.
			response.setContentType("text/plain;charset=UTF-8");
			final PrintWriter out = response.getWriter();
			// The context writes each report as a line as soon as it is made: "module <id>" or
			// "parameter <name>=<value>".
			handler.process(module, new IAjaxModuleContext() {
				public void addAjaxModule(String id) {
					out.println("module " + id);
				}

				public void addContextParameters(String name, String value) {
					out.println("parameter " + name + "=" + value);
				}
			}, moduleRequest);
			if (handler instanceof IRequiredPropertyProvider) {
				// The script follows the reported lines directly, with no separator.
				out.print(((IRequiredPropertyProvider) handler).getRequiredProperty(module.getId(), moduleRequest));
			}
			// Releases the service obtained above; every getService call needs one matching
			// ungetService.
			bundleContext.ungetService(references[0]);
		}
	}

	/**
	 * The Ajax modules by id.
	 */
	static class Registry implements IJazzAjaxFrameworkRegistry {

		/**
		 * Written only by load during start, then read by request threads.
		 */
		final Map<String, IAjaxModule> modules = new HashMap<String, IAjaxModule>();

		public IAjaxModule findAjaxModule(String id) {
			return modules.get(id);
		}
	}

	static class AjaxModule implements IAjaxModule {

		private final String id;
		private final String handlerId;
		private final String widgetClass;
		private final String internalPathInfo;

		/**
		 * The fields come in the same order as on one module line of ajax.txt.
		 */
		AjaxModule(String id, String handlerId, String widgetClass, String internalPathInfo) {
			this.id = id;
			this.handlerId = handlerId;
			this.widgetClass = widgetClass;
			this.internalPathInfo = internalPathInfo;
		}

		public String getId() {
			return id;
		}

		public String getHandlerId() {
			return handlerId;
		}

		public String getWidgetClass() {
			return widgetClass;
		}

		public String getInternalPathInfo() {
			return internalPathInfo;
		}
	}

	/**
	 * A servlet request seen by a module handler, with the path info after the module id.
	 */
	static class ModuleHttpRequest implements IAjaxModuleHttpRequest {

		private final HttpServletRequest request;
		private final String pathInfo;

		ModuleHttpRequest(HttpServletRequest request, String pathInfo) {
			this.request = request;
			this.pathInfo = pathInfo;
		}

		public Map<String, Object> getAttributes() {
			Map<String, Object> attributes = new HashMap<String, Object>();
			// Each call copies the attributes into a new map, so later changes to the request do
			// not show in it.
			for (String name : Collections.list(request.getAttributeNames())) {
				attributes.put(name, request.getAttribute(name));
			}
			return attributes;
		}

		public String getContentType() {
			return request.getContentType();
		}

		public String getContextPath() {
			return request.getContextPath();
		}

		public Map<String, String> getCookies() {
			Map<String, String> cookies = new HashMap<String, String>();
			// getCookies is null when the request carries no cookies; a repeated cookie name keeps
			// the last value.
			for (Cookie cookie : request.getCookies() != null ? request.getCookies() : new Cookie[0]) {
				cookies.put(cookie.getName(), cookie.getValue());
			}
			return cookies;
		}

		public Map<String, String> getHeaders() {
			Map<String, String> headers = new HashMap<String, String>();
			for (String name : Collections.list(request.getHeaderNames())) {
				// getHeader gives only the first value of a repeated header.
				headers.put(name, request.getHeader(name));
			}
			return headers;
		}

		public String getMethod() {
			return request.getMethod();
		}

		public Map<String, String[]> getParameters() {
			// Returned directly, without copying.
			return request.getParameterMap();
		}

		public String getPathInfo() {
			return pathInfo;
		}

		public String getQueryString() {
			return request.getQueryString();
		}

		public String getScheme() {
			return request.getScheme();
		}

		public String getLocalAddr() {
			return request.getLocalAddr();
		}

		public String getLocalName() {
			return request.getLocalName();
		}

		public int getLocalPort() {
			return request.getLocalPort();
		}

		public String getRemoteAddr() {
			return request.getRemoteAddr();
		}

		public String getRemoteHost() {
			return request.getRemoteHost();
		}

		public int getRemotePort() {
			return request.getRemotePort();
		}

		public String getServerName() {
			return request.getServerName();
		}

		public int getServerPort() {
			return request.getServerPort();
		}
	}
}
