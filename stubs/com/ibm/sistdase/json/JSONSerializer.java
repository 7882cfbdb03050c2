/*
 * Stand-in for outside code: the JSON serializer. It hands on to json-simple, which keeps the
 * keys whose values are null.
 */
package com.ibm.sistdase.json;

import java.io.IOException;
import java.io.Writer;

import org.json.simple.JSONValue;

public class JSONSerializer {

	/**
	 * Writes maps (nested maps, strings, numbers, booleans, nulls) as JSON. The stand-in always
	 * writes compact JSON, whatever the flag.
	 */
	public static void serialize(Writer writer, Object value, boolean flag) throws IOException {
		JSONValue.writeJSONString(value, writer);
	}
}
