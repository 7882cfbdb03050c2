/*
 * A servlet base that logs the concrete class, the method and the request URI of each request
 * before the normal HttpServlet dispatch.
 */
package net.galbenia.ajax.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An HttpServlet that logs each request it serves at debug level.
 */
public abstract class LoggingHttpServlet extends HttpServlet {

	private static final Log LOG = LogFactory.getLog(LoggingHttpServlet.class);

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The line is logged before dispatch, so a request whose handler throws is still logged;
		// it reads like "ModuleServlet: GET /web/modules/x".
		LOG.debug(getClass().getSimpleName() + ": " + request.getMethod() + " " + request.getRequestURI());
		super.service(request, response);
	}
}
