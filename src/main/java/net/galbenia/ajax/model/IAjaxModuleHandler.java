/*
 * A service that processes one module for one request and reports its results to the context.
 */
package net.galbenia.ajax.model;

/**
 * Processes Ajax modules; an OSGi service with the property pluginServiceId.
 */
public interface IAjaxModuleHandler {

	void process(IAjaxModule ajaxModule, IAjaxModuleContext ajaxModuleContext, IAjaxModuleHttpRequest request);
}
