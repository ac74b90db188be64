package org.tortator.core.util;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import org.tortator.core.dom.EntityResolver;
import org.tortator.core.dom.Loadable;
import org.tortator.core.dom.SimpleNodeList;
import org.tortator.core.dom.XDocument;
import org.tortator.core.dom.XElement;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;
import org.tortator.core.xpath.XPathParser;

/**
 * Helpers over the DOM.
 */
public class DOMUtils {
	/**
	 * The text of a node: an element's text below it, an attribute's or a text node's value;
	 * null for null.
	 */
	public static String getTextContent(Node node) {
		if (node == null)
			return null;
		if (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.DOCUMENT_NODE) {
			StringBuffer sb = new StringBuffer();
			for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
				String s = getTextContent(c);
				if (s != null)
					sb.append(s);
			}
			return sb.toString();
		}
		return node.getNodeValue();
	}

	/**
	 * Sets the text of an attribute or text node, or replaces an element's children by one text
	 * node (none for null), in which the entities its document knows (&amp;name;) are expanded.
	 */
	public static void setTextContent(Node node, String text) {
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			node.setNodeValue(text);
			return;
		}
		removeChildNodes(node);
		if (text != null && node.getOwnerDocument() instanceof EntityResolver)
			text = expandEntities(text, (EntityResolver) node.getOwnerDocument());
		if (text != null)
			node.appendChild(node.getOwnerDocument().createTextNode(text));
	}

	private static String expandEntities(String text, EntityResolver resolver) {
		StringBuffer out = new StringBuffer();
		int from = 0;
		for (int amp; (amp = text.indexOf('&', from)) >= 0;) {
			int semi = text.indexOf(';', amp);
			String value = semi > amp + 1 ? resolver.getValue(text.substring(amp + 1, semi)) : null;
			out.append(text, from, value == null ? amp + 1 : amp).append(value == null ? "" : value);
			from = value == null ? amp + 1 : semi + 1;
		}
		return out.append(text.substring(from)).toString();
	}

	/**
	 * Orders an element's children by their text, ignoring case.
	 */
	public static void sortChildren(Node node) {
		Vector children = new Vector();
		for (Node c; (c = node.getFirstChild()) != null;)
			children.addElement(node.removeChild(c));
		children.sort((a, b) -> String.CASE_INSENSITIVE_ORDER.compare(getTextContent((Node) a), getTextContent((Node) b)));
		for (int i = 0; i < children.size(); i++)
			node.appendChild((Node) children.elementAt(i));
	}

	/**
	 * The value a node shows: the trimmed text of an element, or an attribute's or text's value.
	 */
	public static String getAssignedValue(Node node) {
		String s = getTextContent(node);
		return s == null ? null : s.trim();
	}

	public static void setAssignedValue(Element element, String value) {
		setTextContent(element, value);
	}

	/**
	 * What a data node is shown as: the string that the XPath banner selects from it, or its
	 * value when there is no banner.
	 */
	public static String getBanner(Node node, String banner) {
		return banner == null ? getAssignedValue(node) : XPath.findString(node, banner);
	}

	public static void removeChildNodes(Node node) {
		for (Node c; (c = node.getFirstChild()) != null;)
			node.removeChild(c);
	}

	/**
	 * Copies of a node's children, in a fragment of its document.
	 */
	public static Node cloneChildrenAsFragment(Node node) {
		Document doc = node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
		Node fragment = doc.createDocumentFragment();
		for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
			fragment.appendChild(c.cloneNode(true));
		return fragment;
	}

	/**
	 * Every element of the document whose id is the given one, in document order.
	 */
	public static NodeList getElementsById(XDocument doc, String id) {
		SimpleNodeList found = new SimpleNodeList();
		collectById(doc, id, found);
		return found;
	}

	private static void collectById(Node n, String id, SimpleNodeList found) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element && id.equals(((Element) c).getAttribute("id")))
				found.addElement(c);
			collectById(c, id, found);
		}
	}

	/**
	 * The namespace a prefix stands for at an element.
	 */
	public static String lookupNSForPrefix(XElement element, String prefix, XPathContext context) {
		return element.lookupNamespaceURI(prefix);
	}

	/**
	 * Binds the document's elements to data: each element that carries xoe:xpath is given the
	 * nodes the expression selects from the context node (the document itself when null), and
	 * again whenever the data's document changes. An element that names the document of its
	 * own data (xoe:context-node), or a select whose options the page writes, loads itself
	 * instead: xoe:xpath gives its value.
	 */
	public static void expandUsingXPathAttributes(Document doc, Node context, XPathContext xpathContext) {
		Vector bound = new Vector();
		collectBound(doc, bound);
		Node data = context != null ? context : doc;
		for (int i = 0; i < bound.size(); i++) {
			XElement e = (XElement) bound.elementAt(i);
			if ((e.getAttributeNS(XPath.XOE_NS, "context-node") != null || XPath.findFirstNode(e, "xhtml:option") != null)
				&& e instanceof Loadable) {
				((Loadable) e).onLoad(xpathContext, context);
				continue;
			}
			String xpath = e.getAttributeNS(XPath.XOE_NS, "xpath");
			XPath path = XPathParser.singleton.parse(xpath);
			Node dataDoc = data.getNodeType() == Node.DOCUMENT_NODE ? data : data.getOwnerDocument();
			if (dataDoc instanceof XDocument)
				((XDocument) dataDoc).bind(e, data, xpathContext, path);
			else
				e.watch(XPath.findNodes(xpathContext, data, path));
		}
	}

	private static void collectBound(Node n, Vector bound) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof XElement && (((XElement) c).getAttributeNS(XPath.XOE_NS, "xpath") != null
				|| ((XElement) c).getAttributeNS(XPath.XOE_NS, "context-node") != null))
				bound.addElement(c);
			collectBound(c, bound);
		}
	}

	/**
	 * Fills a template document from data: an element that carries xoe:repeat stands for one copy
	 * of itself per node that its XPath selects from the context node, and "{xpath}" in an
	 * attribute value or a text is replaced by the string that the XPath gives from the context
	 * node (in a copy, from its own node). The document keeps its template, so that it can be
	 * filled again from other data.
	 */
	public static void expandUsingRepeat(Document doc, Node context, XPathContext xpathContext) {
		Element root = doc.getDocumentElement();
		Element template = (Element) doc.getUserData(XPath.XOE_NS + "^repeat");
		if (template == null)
			doc.setUserData(XPath.XOE_NS + "^repeat", root.cloneNode(true), null);
		else {
			removeChildNodes(root);
			for (Node c = template.getFirstChild(); c != null; c = c.getNextSibling())
				root.appendChild(c.cloneNode(true));
		}
		repeat(root, context, xpathContext);
	}

	private static void repeat(Node parent, Node context, XPathContext xpathContext) {
		for (Node c = parent.getFirstChild(), next; c != null; c = next) {
			next = c.getNextSibling();
			String path = c instanceof Element ? ((Element) c).getAttributeNS(XPath.XOE_NS, "repeat") : null;
			if (path == null) {
				fill(c, context, xpathContext);
				continue;
			}
			NodeList nodes = XPath.findNodes(xpathContext, context, path);
			for (int i = 0; i < nodes.getLength(); i++)
				fill(parent.insertBefore(c.cloneNode(true), c), nodes.item(i), xpathContext);
			parent.removeChild(c);
		}
	}

	private static void fill(Node node, Node context, XPathContext xpathContext) {
		if (node.getNodeType() == Node.TEXT_NODE)
			node.setNodeValue(fill(node.getNodeValue(), context, xpathContext));
		if (node.getNodeType() != Node.ELEMENT_NODE)
			return;
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr a = (Attr) attributes.item(i);
			if (a.getValue().indexOf('{') >= 0)
				((Element) node).setAttributeNS(a.getNamespaceURI(), a.getName(), fill(a.getValue(), context, xpathContext));
		}
		repeat(node, context, xpathContext);
	}

	private static String fill(String text, Node context, XPathContext xpathContext) {
		StringBuffer sb = new StringBuffer();
		int end = 0;
		for (int start; (start = text.indexOf('{', end)) >= 0 && text.indexOf('}', start) > 0; end = text.indexOf('}', start) + 1) {
			String value = XPath.findString(xpathContext, context, text.substring(start + 1, text.indexOf('}', start)));
			sb.append(text, end, start).append(value == null ? "" : value);
		}
		return sb.append(text.substring(end)).toString();
	}
}
