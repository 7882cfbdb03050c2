/*
 * Fills one copy of a MasterTemplate: callers append to per-name buffers, then getResult walks the
 * master's parts, emitting text at even indexes and buffers at odd ones.
 */
package net.galbenia.ajax.internal.util;

import java.util.HashMap;
import java.util.Map;

/**
 * One use of a MasterTemplate: each parameter is a buffer to append to; a parameter nobody
 * appended to is empty in the result.
 */
public class ParameterizedTemplate {

	private final MasterTemplate master;
	private final Map<String, StringBuilder> parameters = new HashMap<String, StringBuilder>();

	ParameterizedTemplate(MasterTemplate master) {
		this.master = master;
	}

	public StringBuilder getParameter(String name) {
		// The same builder is returned on every call, so appends accumulate, and a name used twice
		// in the template shows the same text in both places.
		return parameters.computeIfAbsent(name, k -> new StringBuilder());
	}

	public String getResult() {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < master.parts.size(); i++) {
			result.append(i % 2 == 0 ? master.parts.get(i) : getParameter(master.parts.get(i)));
		}
		return result.toString();
	}
}
