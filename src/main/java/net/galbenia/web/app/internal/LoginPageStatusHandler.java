/*
 * Marks login-page responses with an authentication message header chosen by the servlet path
 * suffix, and always returns false from checkStatus.
 */
package net.galbenia.web.app.internal;

import com.ibm.team.jfs.app.oauth.OAuthHelper;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.resource.IResourceLoaderStatusHandler;

public class LoginPageStatusHandler implements IResourceLoaderStatusHandler {
    public static final String X_AUTH_MSG = "X-com-ibm-team-repository-web-auth-msg";

    private static final String FORM_COOKIE_NAME = "JazzFormAuth";
    private static final String FORM = "Form";

    private static final String AUTHREQUIRED = "authrequired";
    private static final String AUTHFAILED   = "authfailed";
    
	public boolean checkStatus(HttpServletRequest request, HttpServletResponse response) {
		String messageValue = null;
		// For authrequired, it also sets the JazzFormAuth=Form cookie, scoped to the context path
		// and marked secure when OAuthHelper requires it.
		if (request.getServletPath().endsWith(AUTHREQUIRED)) {
			messageValue = AUTHREQUIRED;
			Cookie formCookie = new Cookie(FORM_COOKIE_NAME, FORM);
			if (OAuthHelper.shouldUseSecureModeForCookies()) {
				formCookie.setSecure(true);
			}
			formCookie.setPath(request.getContextPath());
			response.addCookie(formCookie);
		} else if (request.getServletPath().endsWith(AUTHFAILED)) {
			messageValue = AUTHFAILED;
		} else {
			// Paths ending in neither suffix throw, so this handler works only when mapped to
			// those two paths.
			throw new IllegalStateException();
		}
		response.setHeader(X_AUTH_MSG, messageValue);
		return false;

	}
}
