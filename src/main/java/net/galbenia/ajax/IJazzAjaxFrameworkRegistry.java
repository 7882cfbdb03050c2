package net.galbenia.ajax;

import net.galbenia.ajax.model.IAjaxModule;

/**
 * The registry of Ajax modules, found as an OSGi service.
 */
public interface IJazzAjaxFrameworkRegistry {

	/**
	 * The module of that id, null when none is registered.
	 */
	IAjaxModule findAjaxModule(String id);
}
