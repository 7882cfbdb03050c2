/*
 * Opens a writer on the response body, compressing it with gzip when the client's Accept-Encoding
 * mentions gzip.
 */
package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletUtil {

	/**
	 * The response body as a UTF-8 writer, gzip compressed with Content-Encoding set when the
	 * request's Accept-Encoding allows gzip. Closing the writer ends the body.
	 */
	public static Writer negotiateWriter(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setCharacterEncoding("UTF-8");
		String accepted = request.getHeader("Accept-Encoding");
		OutputStream out = response.getOutputStream();
		if (accepted != null && accepted.toLowerCase().contains("gzip")) {
			// The header is set before any byte is written, because headers cannot change once the
			// response is committed.
			response.setHeader("Content-Encoding", "gzip");
			out = new GZIPOutputStream(out);
		}
		// The gzip trailer is written only on close, so a caller must close this writer, not just
		// flush it.
		return new OutputStreamWriter(out, StandardCharsets.UTF_8);
	}
}
