/*
 * Application settings looked up by key. Each bundle-backed getter reads a system property of that
 * key first and otherwise the bootstrap resource bundle for the given locale, so a -D setting on
 * the command line wins over every localized value. The discovery and frontside URLs come from
 * system properties only.
 */
package net.galbenia.ajax;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The application's settings: the settings file net/galbenia/ajax/bootstrap.properties, localized
 * through its resource bundle, where a system property of the same key overrides a value.
 */
public class BootstrapProperties {

	private static final String BUNDLE = "net.galbenia.ajax.bootstrap";

	/**
	 * The system property discovery.url, null when not set.
	 */
	public static String getDiscoveryServiceUrl(HttpServletRequest request) {
		// The request is not consulted; every caller gets the same value.
		return System.getProperty("discovery.url");
	}

	/**
	 * The system property frontside.url, the public URL of this application's context root;
	 * null when not set.
	 */
	public static String getFrontsideUrl() {
		return System.getProperty("frontside.url");
	}

	public static String getApplicationName(Locale locale) {
		return get("application.name", locale);
	}

	public static String getApplicationDescription(Locale locale) {
		return get("application.description", locale);
	}

	public static String getApplicationVersion(Locale locale) {
		return get("application.version", locale);
	}

	public static String getNonLocalizedApplicationName() {
		return get("application.nonLocalizedName", Locale.ROOT);
	}

	public static String getApplicationIdentifier() {
		return get("application.identifier", Locale.ROOT);
	}

	public static String getApplicationIconUrl() {
		return get("application.iconUrl", Locale.ROOT);
	}

	private static String get(String key, Locale locale) {
		String value = System.getProperty(key);
		// A set system property wins even when the bundle has the key; when neither has it,
		// getString throws MissingResourceException, so none of the bundle-backed getters returns
		// null.
		return value != null ? value : ResourceBundle.getBundle(BUNDLE, locale).getString(key);
	}
}
