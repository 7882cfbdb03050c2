/*
 * An immutable id and title pair, which WebAppMain reads from a page field written as id=title.
 */
package net.galbenia.ajax.model;

/**
 * A page of an Ajax application, as its navigation menu bar shows it.
 */
public class AjaxApplicationPage {

	public final String id;
	public final String title;

	public AjaxApplicationPage(String id, String title) {
		this.id = id;
		this.title = title;
	}
}
