/*
 * Serves a GET request with the consolidated about data as JSON, written through a writer that
 * ServletUtil picks from the request and response. Any failure other than ThreadDeath becomes a
 * 500 error response and a log entry.
 */
package net.galbenia.web.app.internal.about;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.internal.util.ServletUtil;
import net.galbenia.ajax.servlets.LoggingHttpServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConsolidatedAboutServlet extends LoggingHttpServlet {

	private static final String CONTENT_TYPE = "application/json";
	private static final Log LOG = LogFactory.getLog(ConsolidatedAboutServlet.class);

	/**
	 * Used only in the failure log message; it plays no part in building the response.
	 */
	private final String path;

	public ConsolidatedAboutServlet(final String path) {
		this.path = path;
	}

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException, IOException {
        try {
            Locale l = req.getLocale();
            LOG.debug("ApplicationAboutServlet:"+l.toString());
            resp.setContentType(CONTENT_TYPE);
            resp.setStatus(HttpServletResponse.SC_OK);
            final Writer writer = ServletUtil.negotiateWriter(req, resp);
            writer.write(ConsolidatedAbout.getInstance().getConsolidatedAboutJson(req, true));
            writer.close();
        } catch (final ThreadDeath td) {
			// ThreadDeath is rethrown so the thread can still stop, since the Throwable handler
			// below would otherwise swallow it.
			throw td;
		} catch (final Throwable t) {
			// clear the optional Content-Encoding response header
			resp.setHeader("Content-Encoding", "");
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.getLocalizedMessage());
			logException("Unable to GET consolidated about" + path, t);
		}
	}

	/**
	 * Logs just the message as a warning and the full stack trace only at debug level.
	 */
	private static void logException(final String msg, final Throwable t) {
		LOG.warn(msg + ": " + t.getLocalizedMessage());
		LOG.debug(msg, t);
	}

}
