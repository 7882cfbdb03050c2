/*
 * Holds only the type key under which JavaScript resources and their providers are registered and
 * resolved.
 */
package net.galbenia.ajax.model;

/**
 * The type of JavaScript resources.
 */
public class JavaScriptResource {

	public static final String TYPE = "ajax/javascript";
}
