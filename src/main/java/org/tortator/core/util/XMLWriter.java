/*
 * Serializes DOM nodes by recursive descent: documents and fragments write their children, text
 * and attribute values are escaped, elements go through writeElement, and other node types are
 * dropped. A map from prefix ("" for the default) to namespace URI is passed down the tree. An
 * element copies it only when it adds a binding, so siblings never see each other's declarations.
 * Declarations missing from the tree are written just before the element's own attributes.
 */
package org.tortator.core.util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a node as XML text that the parser reads back to the same tree. Namespace
 * declarations the tree lacks are written where they are first needed.
 */
public class XMLWriter {
	private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	public static String getXML(Node node) {
		StringWriter out = new StringWriter();
		try {
			// A StringWriter does not throw IOException, so the catch only turns the checked
			// exception into an error.
			write(node, out, new HashMap());
		} catch (IOException e) {
			throw new InternalError(e.toString());
		}
		return out.toString();
	}

	/**
	 * Writes the node, after an XML declaration naming the encoding when declaration is set, and
	 * ends with a newline when newline is set.
	 */
	public static void write(Node node, Writer out, boolean declaration, String encoding, boolean newline)
		throws IOException {
		if (declaration)
			out.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
		write(node, out, new HashMap());
		if (newline)
			out.write('\n');
		out.flush();
	}

	private static void write(Node node, Writer out, Map scope) throws IOException {
		switch (node.getNodeType()) {
		case Node.DOCUMENT_NODE:
		case Node.DOCUMENT_FRAGMENT_NODE:
			for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
				write(c, out, scope);
			break;
		case Node.TEXT_NODE:
		case Node.CDATA_SECTION_NODE:
			escape(node.getNodeValue(), out, false);
			break;
		case Node.ATTRIBUTE_NODE:
			escape(node.getNodeValue(), out, true);
			break;
		case Node.ELEMENT_NODE:
			writeElement(node, out, scope);
			break;
		default:
			break;
		}
	}

	private static void writeElement(Node el, Writer out, Map scope) throws IOException {
		String name = el.getNodeName();
		out.write('<');
		out.write(name);
		NamedNodeMap attrs = el.getAttributes();
		Map inner = scope;
		// First pass: xmlns attributes already on the element bind their prefixes in the inner
		// scope, so the checks below see them and add no duplicate declaration.
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			if (XMLNS_NS.equals(a.getNamespaceURI()) || a.getNodeName().equals("xmlns")) {
				if (inner == scope)
					inner = new HashMap(scope);
				String prefix = a.getNodeName().equals("xmlns") ? "" : a.getLocalName();
				inner.put(prefix, a.getNodeValue());
			}
		}
		StringBuffer decls = new StringBuffer();
		// The element's own prefix is checked against that scope, and a missing or different
		// binding adds a declaration to decls.
		inner = declare(el, inner, scope, decls);
		String[] names = new String[attrs.getLength()];
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			String ns = a.getNamespaceURI();
			names[i] = a.getNodeName();
			// Attributes without a namespace, and the xmlns ones, keep their node name as written.
			if (ns == null || XMLNS_NS.equals(ns))
				continue;
			if (a.getPrefix() != null) {
				inner = declare(a, inner, scope, decls);
				continue;
			}
			// An attribute of a namespace is written with a prefix bound to it, else a new one.
			String prefix = "ns" + i;
			// The fallback name is "ns" plus the attribute index, for example ns2 for the third
			// attribute. Any non-empty prefix already bound to the namespace replaces it, and with
			// several such prefixes the last one the iterator yields wins.
			for (Iterator it = inner.keySet().iterator(); it.hasNext();) {
				String p = (String) it.next();
				if (p.length() > 0 && ns.equals(inner.get(p)))
					prefix = p;
			}
			// When the chosen prefix is unbound, or bound to another URI, it is rebound here and
			// declared.
			if (!ns.equals(inner.get(prefix))) {
				if (inner == scope)
					inner = new HashMap(scope);
				inner.put(prefix, ns);
				decls.append(" xmlns:" + prefix + "=\"" + ns + "\"");
			}
			names[i] = prefix + ":" + a.getLocalName();
		}
		// Declarations come before the attributes, and both are written before any child, which
		// then sees the inner scope.
		out.write(decls.toString());
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			out.write(' ');
			out.write(names[i]);
			out.write("=\"");
			escape(a.getNodeValue(), out, true);
			out.write('"');
		}
		// An element without children is written self-closing, as <a/>.
		if (!el.hasChildNodes()) {
			out.write("/>");
			return;
		}
		out.write('>');
		for (Node c = el.getFirstChild(); c != null; c = c.getNextSibling())
			write(c, out, inner);
		out.write("</");
		out.write(name);
		out.write('>');
	}

	/**
	 * Adds a declaration for the node's prefix when the scope maps it to another namespace.
	 */
	private static Map declare(Node n, Map inner, Map outer, StringBuffer decls) {
		String ns = n.getNamespaceURI();
		String prefix = n.getPrefix();
		// An unprefixed attribute has no namespace binding of its own to declare.
		if (prefix == null && n.getNodeType() == Node.ATTRIBUTE_NODE)
			return inner;
		String key = prefix == null ? "" : prefix;
		// The xml prefix is bound by definition and is never declared.
		if ("xml".equals(prefix))
			return inner;
		String bound = (String) inner.get(key);
		// For a node with no namespace, an absent or empty default binding already fits; otherwise
		// the bound URI must equal ns.
		if (ns == null ? bound == null || bound.length() == 0 : ns.equals(bound))
			return inner;
		if (inner == outer)
			inner = new HashMap(outer);
		// A node with no namespace under a default binding undeclares it with xmlns="".
		inner.put(key, ns == null ? "" : ns);
		decls.append(prefix == null ? " xmlns=\"" : " xmlns:" + prefix + "=\"");
		decls.append(ns == null ? "" : ns).append('"');
		return inner;
	}

	/**
	 * Inside attributes, quotes, newlines and tabs become character references so a parser's
	 * attribute-value normalization keeps them; carriage returns are escaped everywhere.
	 */
	private static void escape(String s, Writer out, boolean attribute) throws IOException {
		if (s == null)
			return;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.write("&amp;"); break;
			case '<': out.write("&lt;"); break;
			case '>': out.write("&gt;"); break;
			case '"': out.write(attribute ? "&quot;" : "\""); break;
			case '\n': out.write(attribute ? "&#10;" : "\n"); break;
			case '\t': out.write(attribute ? "&#9;" : "\t"); break;
			case '\r': out.write("&#13;"); break;
			default: out.write(c);
			}
		}
	}
}
