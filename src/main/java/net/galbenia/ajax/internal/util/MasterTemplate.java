/*
 * Parses a UTF-8 template once into alternating literal text and ${name} parameters;
 * ParameterizedTemplate then fills those names for each use and joins the parts back together.
 */
package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text template read once, whose parameters are written ${name}. Each use fills a
 * ParameterizedTemplate of its own.
 */
public class MasterTemplate {

	private static final Pattern PARAMETER = Pattern.compile("\\$\\{(\\w+)\\}");

	/**
	 * Literal text and parameter names by turns, starting and ending with text.
	 */
	final List<String> parts = new ArrayList<String>();

	public MasterTemplate(InputStream stream) {
		String text;
		try {
			text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
			stream.close();
		} catch (IOException e) {
			throw new IllegalStateException("Unable to read template", e);
		}
		Matcher matcher = PARAMETER.matcher(text);
		int end = 0;
		// Each match adds the text before it and then its name, so "a${x}b" gives [a, x, b] and
		// "${x}" gives ["", x, ""]; names must be word characters, so ${a-b} stays literal text.
		while (matcher.find()) {
			parts.add(text.substring(end, matcher.start()));
			parts.add(matcher.group(1));
			end = matcher.end();
		}
		// The trailing text is always added, which keeps even indexes for text and odd indexes for
		// names.
		parts.add(text.substring(end));
	}

	public ParameterizedTemplate newInstance() {
		return new ParameterizedTemplate(this);
	}
}
