/*
 * Callback through which a handler reports added module ids and context parameters.
 */
package net.galbenia.ajax.model;

/**
 * Collects the modules and context parameters that processing a module adds.
 */
public interface IAjaxModuleContext {

	void addAjaxModule(String id);

	void addContextParameters(String name, String value);
}
