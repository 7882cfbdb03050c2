/*
 * Describes a module: its id, the handler id that picks its handler service, its widget class and
 * its path info template.
 */
package net.galbenia.ajax.model;

/**
 * An Ajax module, processed by the handler registered under its handler id.
 */
public interface IAjaxModule {

	String getId();

	/**
	 * The pluginServiceId of the module's IAjaxModuleHandler service.
	 */
	String getHandlerId();

	String getWidgetClass();

	/**
	 * The path info template naming the module's context parameters, e.g. "/{a}/{b}".
	 */
	String getInternalPathInfo();
}
