/*
 * A read-only view of the servlet request that a module is processed for, with the path info cut
 * to what follows the module id.
 */
package net.galbenia.ajax.model;

import java.util.Map;

/**
 * The HTTP request that a module is processed for.
 */
public interface IAjaxModuleHttpRequest {

	Map<String, Object> getAttributes();

	String getContentType();

	String getContextPath();

	/**
	 * Cookie values by name.
	 */
	Map<String, String> getCookies();

	Map<String, String> getHeaders();

	String getMethod();

	/**
	 * Every value of each parameter, as in the servlet parameter map.
	 */
	Map<String, String[]> getParameters();

	/**
	 * The path info after the module id; null when there is none.
	 */
	String getPathInfo();

	String getQueryString();

	String getScheme();

	String getLocalAddr();

	String getLocalName();

	int getLocalPort();

	String getRemoteAddr();

	String getRemoteHost();

	int getRemotePort();

	String getServerName();

	int getServerPort();
}
