/*
 * Routes global-navigation Ajax requests to a wrapped module named by the first path segment, and
 * emits a JavaScript snippet naming that module's widget class. process splits the path info,
 * looks the module up in the framework registry service, finds that module's handler among OSGi
 * services by its handler id, and calls it with a request whose path info drops the first segment;
 * it then records the module name and remaining path as context parameters. getRequiredProperty
 * uses the same lookup to write a dojo.provide line and a widget-class assignment, or null. start
 * must run before either method, since both use the bundle context; the registry is fetched
 * lazily, cached, and released by stop.
 */
package net.galbenia.web.app.internal.nav;

import java.io.CharArrayWriter;
import java.util.Map;

import net.galbenia.ajax.IJazzAjaxFrameworkRegistry;
import net.galbenia.ajax.model.IAjaxModule;
import net.galbenia.ajax.model.IAjaxModuleContext;
import net.galbenia.ajax.model.IAjaxModuleHandler;
import net.galbenia.ajax.model.IAjaxModuleHttpRequest;
import net.galbenia.ajax.model.IRequiredPropertyProvider;
import net.galbenia.ajax.utils.JazzAjaxFrameworkUtils;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class GlobalNavAjaxModuleHandler implements IAjaxModuleHandler, IRequiredPropertyProvider {
    /**
     * A first segment equal to this id counts as no wrapped module, so the handler never
     * dispatches to itself.
     */
    private static final String GLOBAL_NAV_MODULE_ID = "net.galbenia.ajax.GlobalNav";
    /**
     * Opens a JavaScript string assignment; getRequiredProperty appends the widget class and the
     * closing quote and semicolon.
     */
    private static final String GLOBAL_NAV_DEF = "net.galbenia.ajax.service._globalNavWidget = \"";
    private static final String GLOBAL_NAV_PROVIDE = "dojo.provide(\"net.galbenia.ajax.service._globalNavWidget\");";
    private static final String NULL_GLOBAL_NAV_DEF = "net.galbenia.ajax.service._globalNavWidget = null;\n";
    
    private BundleContext bundleContext = null;
    private IJazzAjaxFrameworkRegistry jazzAjaxFrameworkRegistry = null;
    /**
     * Reference behind the cached registry, set by getJazzAjaxFrameworkRegistry and released in
     * stop.
     */
    private ServiceReference sr = null;

    public void start(BundleContext bundleContext) {
        this.bundleContext = bundleContext;
    }
    
    /**
     * Releases the registry service only if a reference was ever obtained; the cached registry
     * field itself is left as it is.
     */
    public void stop(BundleContext bundleContext) {
        if(sr != null) {
            bundleContext.ungetService(sr);
        }    	
    }

    // The first path segment names the wrapped module; the remaining segments
    // are forwarded as path info to the wrapped module's handler.
    public void process(IAjaxModule ajaxModule, IAjaxModuleContext ajaxModuleContext, IAjaxModuleHttpRequest request) {
        String[] segments = null;
        // With no path info the segments array is empty, so the segment checks further down are
        // skipped.
        if (request.getPathInfo() != null) {
            segments = JazzAjaxFrameworkUtils.getSegments(request.getPathInfo());
        } else {
            segments = new String[0];
        }
       
        // Null when the path info is null, when its first segment is the global nav id, or when no
        // registry service is available.
        IAjaxModule wrappedAjaxModule = findAjaxModule(request.getPathInfo());
        String wrappedPathInfo = null;
        if (wrappedAjaxModule != null) {
            ajaxModuleContext.addAjaxModule(wrappedAjaxModule.getId());			
       
			// Create a wrapped path info
			StringBuffer sb = new StringBuffer();
			// Starts at 1 to drop the module name: segments {"a","b","c"} give "/b/c", while a
			// single segment gives an empty string rather than null.
			for(int i = 1; i < segments.length; i++)
			{
				sb.append('/');
				sb.append(segments[i]);
			}	
			wrappedPathInfo = sb.toString();
            
            try {
                // The filter picks handler services whose pluginServiceId equals the module's
                // handler id, e.g. handler id "x" gives "(pluginServiceId=x)"; a malformed filter
                // throws InvalidSyntaxException, which is printed and the dispatch skipped.
                ServiceReference[] wrappedHandlerSr = bundleContext.getServiceReferences(IAjaxModuleHandler.class.getName(), new StringBuilder("(pluginServiceId=").append(wrappedAjaxModule.getHandlerId()).append(')').toString());
                // The OSGi registry returns null, not an empty array, when no service matches, so
                // no handler is called then.
                if (wrappedHandlerSr != null) {
                    // Only the first matching reference is used when several handlers share the
                    // id.
                    IAjaxModuleHandler wrappedAjaxModuleHandler = (IAjaxModuleHandler) bundleContext.getService(wrappedHandlerSr[0]);
                    // The wrapped handler shares this request's context, so modules and parameters
                    // it adds are kept alongside the ones added here.
                    wrappedAjaxModuleHandler.process(wrappedAjaxModule, ajaxModuleContext, new GlobalNavHttpRequest(wrappedPathInfo, request));
                    // Balances the getService call above so the service use count returns to where
                    // it was.
                    bundleContext.ungetService(wrappedHandlerSr[0]);
                }
            } catch (InvalidSyntaxException e) {
                e.printStackTrace();
            }
        }

        // Names from the module's internal path-info template: the first receives the wrapped
        // module name, the second the remaining path.
        String[] parameterNames = JazzAjaxFrameworkUtils.parsePathInfoTemplate(ajaxModule.getInternalPathInfo());
        // Runs even when no wrapped module was found, so an unknown first segment is still
        // recorded as the first parameter.
        if (( parameterNames.length > 0 ) && (segments.length > 0) && (!segments[0].equals(GLOBAL_NAV_MODULE_ID))){ 
        //make sure when we add segment[0] to ajaxModuleContext, it is not {net.galbenia.ajax.GlobalNav}
        	ajaxModuleContext.addContextParameters(parameterNames[0], segments[0]);
        	
        	// Non-null only when a wrapped module was found, so the second parameter is added just
        	// in that case.
        	if (wrappedPathInfo != null) {
        		ajaxModuleContext.addContextParameters(parameterNames[1], wrappedPathInfo);
        	}
        }          
    }

    /**
     * For widget class "w" the result is the provide line, a newline, then the global widget set
     * to "w"; without a registry, path or module it is set to null instead. The id argument is not
     * used.
     */
    public char[] getRequiredProperty(String id, IAjaxModuleHttpRequest request) {  	
        CharArrayWriter caw = new CharArrayWriter();
        caw.append(GLOBAL_NAV_PROVIDE);
        caw.append('\n');
        
        String widgetClass = null;
        if(getJazzAjaxFrameworkRegistry() != null) {
            IAjaxModule wrappedAjaxModule = findAjaxModule(request.getPathInfo());
            if (wrappedAjaxModule != null) {
                widgetClass = wrappedAjaxModule.getWidgetClass();
            }
        }   
        
        if(widgetClass != null) {
            caw.append(GLOBAL_NAV_DEF);
            caw.append(widgetClass);
            caw.append("\";\n");  
        } else {
            caw.append(NULL_GLOBAL_NAV_DEF);
        }
        return caw.toCharArray();
    }    

    private IAjaxModule findAjaxModule(String pathInfo) {
        IAjaxModule wrappedAjaxModule = null;        
        if (pathInfo != null) {
            String[] segments = JazzAjaxFrameworkUtils.getSegments(pathInfo);
            // The global nav module is never looked up as a wrapped module of itself, nor any
            // module while no registry service is registered.
            if ((segments.length > 0) && (!segments[0].equals(GLOBAL_NAV_MODULE_ID)) && (getJazzAjaxFrameworkRegistry() != null)){
                wrappedAjaxModule = getJazzAjaxFrameworkRegistry().findAjaxModule(segments[0]);
            } 
        }
        
        return wrappedAjaxModule;
    }
    
    /**
     * Needs start to have set bundleContext. While no registry is registered this returns null and
     * retries on the next call; once found, the same instance is returned for the handler's
     * lifetime.
     */
    private IJazzAjaxFrameworkRegistry getJazzAjaxFrameworkRegistry() {
        if(jazzAjaxFrameworkRegistry == null) {
            sr = bundleContext.getServiceReference(IJazzAjaxFrameworkRegistry.class.getName());
            if(sr != null) {
                jazzAjaxFrameworkRegistry = (IJazzAjaxFrameworkRegistry) bundleContext.getService(sr);
            }
        }
        return jazzAjaxFrameworkRegistry;
    }
    
	/*
	 * A wrapped HTTP request class
	 */
	public class GlobalNavHttpRequest implements IAjaxModuleHttpRequest {

		/**
		 * Path info seen by the wrapped handler, already stripped of the module-name segment.
		 */
		private String pathInfo = null;
		/**
		 * Original request, to which every other accessor delegates.
		 */
		private IAjaxModuleHttpRequest httpRequest = null;
		
		public GlobalNavHttpRequest(String pathInfo, IAjaxModuleHttpRequest httpRequest)
		{
			this.pathInfo = pathInfo;
			this.httpRequest = httpRequest;
		}
		
		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getAttributes()
		 */
		public Map<String, Object> getAttributes() {
			return httpRequest.getAttributes();
		}

		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getContentType()
		 */
		public String getContentType() {
			return httpRequest.getContentType();
		}

		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getContextPath()
		 */
		public String getContextPath() {
			return httpRequest.getContextPath();
		}

		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getCookies()
		 */
		public Map<String, String> getCookies() {
			return httpRequest.getCookies();
		}

		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getHeaders()
		 */
		public Map<String, String> getHeaders() {
			return httpRequest.getHeaders();
		}

		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getMethod()
		 */
		public String getMethod() {
			return httpRequest.getMethod();
		}

		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getParameters()
		 */
		public Map<String, String[]> getParameters() {
			return httpRequest.getParameters();
		}

		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getPathInfo()
		 */
		public String getPathInfo() {
			// The one accessor not delegated, so the wrapped handler sees paths relative to its
			// own module.
			return pathInfo;
		}

		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getQueryString()
		 */
		public String getQueryString() {
			// The query string is passed through unchanged, so query parameters reach the wrapped
			// handler as sent.
			return httpRequest.getQueryString();
		}

		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getScheme()
		 */
		public String getScheme() {
			return httpRequest.getScheme();
		}
		
		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getLocalAddr()
		 */
		public String getLocalAddr() {
			return httpRequest.getLocalAddr();
		}
		
		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getLocalName()
		 */
		public String getLocalName() {
			return httpRequest.getLocalName();
		}
		
		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getLocalPort()
		 */
		public int getLocalPort() {
			return httpRequest.getLocalPort();
		}
		
		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getRemoteAddr()
		 */
		public String getRemoteAddr() {
			return httpRequest.getRemoteAddr();
		}
		
		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getRemoteHost()
		 */
		public String getRemoteHost() {
			return httpRequest.getRemoteHost();
		}
		
		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getRemotePort()
		 */
		public int getRemotePort() {
			return httpRequest.getRemotePort();
		}
		
		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getServerName()
		 */
		public String getServerName() {
			return httpRequest.getServerName();
		}
		
		/**
		 * @see net.galbenia.ajax.model.IAjaxModuleHttpRequest#getServerPort()
		 */
		public int getServerPort() {
			return httpRequest.getServerPort();
		}
	}
}
