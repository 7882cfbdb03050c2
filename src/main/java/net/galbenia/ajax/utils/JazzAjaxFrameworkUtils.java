/*
 * Splits path info into segments and turns a path info template into parameter names.
 */
package net.galbenia.ajax.utils;

import java.util.ArrayList;
import java.util.List;

public class JazzAjaxFrameworkUtils {

	/**
	 * The non-empty segments of a path info: "/a/b/" gives [a, b].
	 */
	public static String[] getSegments(String pathInfo) {
		List<String> segments = new ArrayList<String>();
		// split drops trailing empty strings but keeps the leading one and those from "//", so the
		// length check removes them; pathInfo must not be null.
		for (String segment : pathInfo.split("/")) {
			if (segment.length() > 0) {
				segments.add(segment);
			}
		}
		return segments.toArray(new String[segments.size()]);
	}

	/**
	 * The parameter names of a path info template: "/{a}/{b}" gives [a, b]; a null template has
	 * none.
	 */
	public static String[] parsePathInfoTemplate(String template) {
		if (template == null) {
			return new String[0];
		}
		String[] names = getSegments(template);
		for (int i = 0; i < names.length; i++) {
			// Only one leading { and one trailing } are stripped: "{id}" gives id, and "x" stays
			// x.
			names[i] = names[i].replaceAll("^\\{|\\}$", "");
		}
		return names;
	}
}
