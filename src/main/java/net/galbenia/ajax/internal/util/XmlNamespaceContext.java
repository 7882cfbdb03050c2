/*
 * Holds prefix-to-URI bindings in the order given and answers lookups both ways; XmlWriter
 * declares these bindings and XmlExtractor resolves XPath prefixes through them.
 */
package net.galbenia.ajax.internal.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Fixed prefix to namespace bindings.
 */
public class XmlNamespaceContext implements NamespaceContext {

	private final Map<String, String> namespaces = new LinkedHashMap<String, String>();

	/**
	 * Takes a prefix then its namespace URI, for each binding.
	 */
	public XmlNamespaceContext(String... prefixThenUri) {
		// Arguments come in pairs, so ("a", u1, "b", u2) binds a and b; with an odd count, reading
		// the missing last URI throws. A repeated prefix keeps its first position but takes the
		// later URI.
		for (int i = 0; i < prefixThenUri.length; i += 2) {
			namespaces.put(prefixThenUri[i], prefixThenUri[i + 1]);
		}
	}

	/**
	 * Namespace URIs by prefix, in the order given.
	 */
	public Map<String, String> getBindings() {
		return Collections.unmodifiableMap(namespaces);
	}

	public String getNamespaceURI(String prefix) {
		String uri = namespaces.get(prefix);
		// An unbound prefix gives the empty null-namespace URI, not null.
		return uri != null ? uri : XMLConstants.NULL_NS_URI;
	}

	public String getPrefix(String namespaceURI) {
		// When several prefixes share one URI, the first one bound is returned.
		for (Map.Entry<String, String> entry : namespaces.entrySet()) {
			if (entry.getValue().equals(namespaceURI)) {
				return entry.getKey();
			}
		}
		return null;
	}

	public Iterator<String> getPrefixes(String namespaceURI) {
		String prefix = getPrefix(namespaceURI);
		return prefix != null ? Collections.singleton(prefix).iterator() : Collections.<String>emptyIterator();
	}
}
