/*
 * Resolves the AjaxApplication named by the page's applicationId attribute during construction;
 * nothing from the lookup is stored.
 */
package net.galbenia.web.app.internal;

import javax.servlet.jsp.JspContext;

import net.galbenia.ajax.model.AjaxApplication;
import net.galbenia.ajax.model.Resource;

/**
 * Custom Navigation tag
 *
 */
public class CustomNavbarTag {
	
	
	public CustomNavbarTag( JspContext pageContext ) {	
			
		// A non-String attribute value throws ClassCastException here.
		String appId=(String) pageContext.getAttribute("applicationId");
		AjaxApplication app = (AjaxApplication)Resource.resolve(AjaxApplication.TYPE, appId);
		app.toString();
		
	}
	
	
}
