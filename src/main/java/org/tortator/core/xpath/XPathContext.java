package org.tortator.core.xpath;

import java.util.Hashtable;
import java.util.Stack;

import org.w3c.dom.Node;

/**
 * The prefixes an XPath is evaluated with, and a stack of context nodes.
 */
public class XPathContext {
	private final Hashtable prefixes = new Hashtable();
	private final Stack nodes = new Stack();

	public void definePrefix(String prefix, String namespaceURI) {
		prefixes.put(prefix, namespaceURI);
	}

	String getNamespaceURI(String prefix) {
		return (String) prefixes.get(prefix);
	}

	public void pushNode(Node node) {
		nodes.push(node);
	}

	public Node popNode() {
		return nodes.isEmpty() ? null : (Node) nodes.pop();
	}

	/**
	 * The node last pushed, or null.
	 */
	public Node getNode() {
		return nodes.isEmpty() ? null : (Node) nodes.peek();
	}
}
