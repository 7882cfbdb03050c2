/*
 * An application resource with an ordered page list, registered under type ajax/application; write
 * outputs nothing, so only its pages are used.
 */
package net.galbenia.ajax.model;

import java.util.List;

/**
 * An Ajax application and its pages. It has no content of its own.
 */
public class AjaxApplication extends Resource {

	public static final String TYPE = "ajax/application";

	private final List<AjaxApplicationPage> pages;

	public AjaxApplication(String id, List<AjaxApplicationPage> pages) {
		super(TYPE, id);
		this.pages = pages;
	}

	public List<AjaxApplicationPage> getPages() {
		return pages;
	}

	@Override
	public void write(Appendable output, RenderContext context) {
	}
}
