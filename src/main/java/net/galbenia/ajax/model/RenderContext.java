/*
 * Carries the servlet request into a resource's getState and write calls.
 */
package net.galbenia.ajax.model;

import javax.servlet.http.HttpServletRequest;

/**
 * What a resource is rendered for.
 */
public class RenderContext {

	public final HttpServletRequest request;

	public RenderContext(HttpServletRequest request) {
		this.request = request;
	}
}
