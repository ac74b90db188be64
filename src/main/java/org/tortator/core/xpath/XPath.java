/*
 * Wraps a jaxen DOM expression that is compiled once at construction. Each evaluation builds a
 * fresh jaxen context whose only node is the given node, with a namespace resolver that captures
 * that node and the optional XPathContext. The static find helpers compile string paths anew on
 * every call, keep only DOM nodes from the result, and report syntax or evaluation errors as
 * IllegalArgumentException naming the expression.
 */
package org.tortator.core.xpath;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.JaxenException;
import org.jaxen.NamespaceContext;
import org.jaxen.SimpleVariableContext;
import org.jaxen.XPathFunctionContext;
import org.jaxen.dom.DOMXPath;
import org.jaxen.dom.DocumentNavigator;
import org.jaxen.function.StringFunction;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import org.tortator.core.Constants;
import org.tortator.core.dom.SimpleNodeList;

/**
 * A parsed XPath expression, evaluated over the program's DOM by jaxen. Its prefixes resolve
 * when it is evaluated: from the XPathContext, then xhtml and xoe, then the declarations in
 * scope at the context node, then the first declaration of the prefix in its document.
 */
public class XPath implements Constants {

	private final String expression;
	private final Compiled compiled;

	private static class Compiled extends DOMXPath {
		Compiled(String expression) throws JaxenException {
			super(expression);
		}

		List select(XPathContext xc, Node node) throws JaxenException {
			// A new ContextSupport per call carries the node-specific prefix resolver; functions
			// come from jaxen's shared instance and variables start empty.
			ContextSupport support = new ContextSupport(new Prefixes(xc, node),
				XPathFunctionContext.getInstance(), new SimpleVariableContext(),
				DocumentNavigator.getInstance());
			Context context = new Context(support);
			// The context set holds just this node, so relative paths start from it.
			context.setNodeSet(java.util.Collections.singletonList(node));
			return selectNodesForContext(context);
		}
	}

	private static class Prefixes implements NamespaceContext {
		private final XPathContext xc;
		private final Node node;

		Prefixes(XPathContext xc, Node node) {
			this.xc = xc;
			this.node = node;
		}

		public String translateNamespacePrefixToUri(String prefix) {
			// A null XPathContext, as the helpers without one pass, skips this first source.
			String uri = xc == null ? null : xc.getNamespaceURI(prefix);
			if (uri == null && "xhtml".equals(prefix))
				uri = XHTML_NS;
			if (uri == null && "xoe".equals(prefix))
				uri = XOE_NS;
			// Attributes are not asked through lookupNamespaceURI and fall through to the document
			// search.
			if (uri == null && node.getNodeType() != Node.ATTRIBUTE_NODE)
				uri = node.lookupNamespaceURI(prefix);
			if (uri == null)
				uri = declared(node.getNodeType() == Node.DOCUMENT_NODE ? node : node.getOwnerDocument(), prefix);
			return uri;
		}

		/**
		 * Searches depth-first from n, checking each element's xmlns attribute for the prefix
		 * before its children.
		 */
		private static String declared(Node n, String prefix) {
			if (n == null)
				return null;
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				String uri = ((org.w3c.dom.Element) n).getAttributeNS("http://www.w3.org/2000/xmlns/", prefix);
				if (uri != null)
					return uri;
			}
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
				String uri = declared(c, prefix);
				if (uri != null)
					return uri;
			}
			return null;
		}
	}

	/**
	 * Compiling here makes a bad expression fail at construction, with jaxen's message after the
	 * expression text.
	 */
	XPath(String expression) {
		this.expression = expression;
		try {
			compiled = new Compiled(expression);
		} catch (JaxenException e) {
			throw new IllegalArgumentException(expression + ": " + e.getMessage());
		}
	}

	private List select(XPathContext xc, Node node) {
		try {
			return compiled.select(xc, node);
		} catch (JaxenException e) {
			throw new IllegalArgumentException(expression + ": " + e.getMessage());
		}
	}

	/**
	 * Appends the nodes this expression selects from the context's current node.
	 */
	public void evalToNodes(XPathContext xc, SimpleNodeList result) {
		// Evaluates from the node on top of the context's stack and appends to whatever result
		// already holds.
		addNodes(select(xc, xc.getNode()), result);
	}

	/**
	 * Non-node results, such as the number from count(), are dropped.
	 */
	private static void addNodes(List found, SimpleNodeList result) {
		for (int i = 0; i < found.size(); i++)
			if (found.get(i) instanceof Node)
				result.addElement(found.get(i));
	}

	public static NodeList findNodes(XPathContext xc, Node node, XPath path) {
		SimpleNodeList result = new SimpleNodeList();
		addNodes(path.select(xc, node), result);
		return result;
	}

	public static NodeList findNodes(XPathContext xc, Node node, String path) {
		return findNodes(xc, node, new XPath(path));
	}

	public static NodeList findNodes(Node node, XPath path) {
		return findNodes(null, node, path);
	}

	public static NodeList findNodes(Node node, String path) {
		return findNodes(null, node, new XPath(path));
	}

	public static Node findFirstNode(XPathContext xc, Node node, XPath path) {
		return findNodes(xc, node, path).item(0);
	}

	public static Node findFirstNode(XPathContext xc, Node node, String path) {
		return findFirstNode(xc, node, new XPath(path));
	}

	public static Node findFirstNode(Node node, XPath path) {
		return findFirstNode(null, node, path);
	}

	public static Node findFirstNode(Node node, String path) {
		return findFirstNode(null, node, new XPath(path));
	}

	/**
	 * The string value of what the expression gives: of the first node it selects, or of its
	 * number, string or boolean; null when it selects no node.
	 */
	public static String findString(XPathContext xc, Node node, XPath path) {
		List found = path.select(xc, node);
		if (found.isEmpty())
			return null;
		// jaxen's string() rules apply to the first item, such as the text content of an element
		// or the formatted value of a number.
		return StringFunction.evaluate(found.get(0), DocumentNavigator.getInstance());
	}

	public static String findString(XPathContext xc, Node node, String path) {
		return findString(xc, node, new XPath(path));
	}

	public static String findString(Node node, XPath path) {
		return findString(null, node, path);
	}

	public static String findString(Node node, String path) {
		return findString(null, node, new XPath(path));
	}

	/** The string as an XPath literal, whatever quotes it holds. */
	public static String literal(String s) {
		// Single quotes are preferred, and double quotes are used only when the string has a
		// single quote but no double one.
		if (s.indexOf('\'') < 0)
			return "'" + s + "'";
		if (s.indexOf('"') < 0)
			return '"' + s + '"';
		// With both kinds present, each single quote becomes its own double-quoted piece: it's "x"
		// gives concat('it',"'",'s "x"').
		return "concat('" + s.replace("'", "',\"'\",'") + "')";
	}

	public String toString() {
		return expression;
	}
}
