/*
 * Stand-in for another plug-in's Ajax module handler, the one of the module plugin.dashboard: it
 * records the path info that it was handed as the context parameter dashboardPathInfo.
 */
package plugin.dashboard;

import net.galbenia.ajax.model.IAjaxModule;
import net.galbenia.ajax.model.IAjaxModuleContext;
import net.galbenia.ajax.model.IAjaxModuleHandler;
import net.galbenia.ajax.model.IAjaxModuleHttpRequest;

public class DashboardAjaxModuleHandler implements IAjaxModuleHandler {

	public void process(IAjaxModule ajaxModule, IAjaxModuleContext ajaxModuleContext, IAjaxModuleHttpRequest request) {
		ajaxModuleContext.addContextParameters("dashboardPathInfo", request.getPathInfo());
	}
}
