/*
 * Looks up the AJAX application named by the JSP context's applicationId attribute and exposes
 * that application's page list for the navigation menu bar.
 */
package net.galbenia.web.app.internal;

import java.util.List;

import javax.servlet.jsp.JspContext;

import net.galbenia.ajax.model.AjaxApplication;
import net.galbenia.ajax.model.AjaxApplicationPage;
import net.galbenia.ajax.model.Resource;

public class NavigationMenuBarTag
{
	public final List<AjaxApplicationPage>	pages;	
	
	public NavigationMenuBarTag(JspContext jspContext)
	{
		String appId = (String) jspContext.getAttribute("applicationId");
		AjaxApplication app = (AjaxApplication) Resource.resolve("ajax/application!" + appId);
		pages = app.getPages();
	}
}
