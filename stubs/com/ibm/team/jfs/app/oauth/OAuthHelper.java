/*
 * Stand-in for outside code: the OAuth helper of the application framework.
 */
package com.ibm.team.jfs.app.oauth;

public class OAuthHelper {

	/**
	 * True when the system property oauth.secureCookies is "true".
	 */
	public static boolean shouldUseSecureModeForCookies() {
		return Boolean.getBoolean("oauth.secureCookies");
	}
}
