/*
 * Evaluates an XPath against a DOM document and converts the text of the first selected node into
 * a typed value. Prefixes are resolved through the given namespace contexts in order, and
 * subclasses supply only the conversion.
 */
package net.galbenia.ajax.internal.util;

import java.net.URI;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Extracts a value from an XML document by an XPath.
 */
public abstract class XmlExtractor<T> {

	private final String xpath;
	private final NamespaceContext[] namespaces;

	XmlExtractor(String xpath, NamespaceContext[] namespaces) {
		this.xpath = xpath;
		this.namespaces = namespaces;
	}

	/**
	 * The URI that the XPath selects; extract throws when it selects nothing.
	 */
	public static XmlExtractor<URI> uriExtractor(String xpath, NamespaceContext[] namespaces) {
		return new XmlExtractor<URI>(xpath, namespaces) {
			@Override
			URI convert(String value) {
				// URI.create throws IllegalArgumentException on text that is not a valid URI.
				return URI.create(value);
			}
		};
	}

	abstract T convert(String value);

	public T extract(Document document) throws XPathExpressionException {
		XPath path = XPathFactory.newInstance().newXPath();
		path.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				// The first context that gives a non-empty URI wins: with contexts binding p to u1
				// and then to u2, p resolves to u1; an unbound prefix ends as the empty
				// null-namespace URI.
				for (NamespaceContext context : namespaces) {
					String uri = context.getNamespaceURI(prefix);
					if (!XMLConstants.NULL_NS_URI.equals(uri)) {
						return uri;
					}
				}
				return XMLConstants.NULL_NS_URI;
			}

			public String getPrefix(String namespaceURI) {
				// The reverse lookups return null; evaluating the XPath looks prefixes up in the
				// other direction.
				return null;
			}

			public Iterator<String> getPrefixes(String namespaceURI) {
				return null;
			}
		});
		Node node = (Node) path.evaluate(xpath, document, XPathConstants.NODE);
		// XPathConstants.NODE gives the first matching node in document order, or null when
		// nothing matches.
		if (node == null) {
			throw new IllegalArgumentException("Nothing at " + xpath);
		}
		return convert(node.getTextContent());
	}
}
