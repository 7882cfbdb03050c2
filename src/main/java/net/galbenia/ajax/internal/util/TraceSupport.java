/*
 * Wraps a commons-logging Log, named by the caller, whose trace method forwards each message at
 * trace level.
 */
package net.galbenia.ajax.internal.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Trace messages of one component, logged at trace level.
 */
public class TraceSupport {

	private final Log log;

	private TraceSupport(Log log) {
		this.log = log;
	}

	public static TraceSupport create(String name) {
		return new TraceSupport(LogFactory.getLog(name));
	}

	public void trace(String message) {
		log.trace(message);
	}
}
