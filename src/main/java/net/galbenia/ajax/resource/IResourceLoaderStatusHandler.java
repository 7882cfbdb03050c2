package net.galbenia.ajax.resource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets up the response of a status page before the page is written.
 */
public interface IResourceLoaderStatusHandler {

	/**
	 * Returns true when it has answered the request itself.
	 */
	boolean checkStatus(HttpServletRequest request, HttpServletResponse response);
}
