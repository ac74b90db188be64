/*
 * Stores an element's name, namespace and attribute list, and implements DOM attribute access, tag
 * search and namespace lookup on top of ParentNode's children. Reads resolve through find (by
 * qualified name) or findNS (by namespace and local name). Writes and removals all end in
 * setAttributeNS, which calls changed() so XDocument can re-evaluate its bindings. XDocument makes
 * elements reflectively and calls init before use.
 */
package org.tortator.core.dom;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * An element. Every attribute change, the parser's included, goes through
 * setAttributeNS(ns, qname, value), where a null value removes the attribute; subclasses hook
 * it. An absent attribute reads as null.
 */
public class XElement extends ParentNode implements Element {
	static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	private String namespaceURI;
	private String qname;
	private ArrayList attributes = new ArrayList();

	void init(XDocument doc, String namespaceURI, String qname) {
		this.ownerDocument = doc;
		this.namespaceURI = namespaceURI;
		this.qname = qname;
	}

	private static boolean sameNS(String a, String b) {
		if (a == null || a.length() == 0)
			return b == null || b.length() == 0;
		return a.equals(b);
	}

	/**
	 * Matches by namespace and local name, so "a:title" and "b:title" in one namespace name the
	 * same attribute.
	 */
	private XAttr findNS(String ns, String localName) {
		for (int i = 0; i < attributes.size(); i++) {
			XAttr a = (XAttr) attributes.get(i);
			if (sameNS(a.namespaceURI, ns) && a.getLocalName().equals(localName))
				return a;
		}
		return null;
	}

	private XAttr find(String name) {
		for (int i = 0; i < attributes.size(); i++) {
			XAttr a = (XAttr) attributes.get(i);
			if (a.qname.equals(name))
				return a;
		}
		return null;
	}

	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
		if (namespaceURI != null && namespaceURI.length() == 0)
			namespaceURI = null;
		// The lookup ignores the prefix: setting "b:x" where "a:x" exists in that namespace
		// overwrites the value of a:x and keeps its qualified name.
		XAttr a = findNS(namespaceURI, getLocalName(qualifiedName));
		if (value == null) {
			if (a != null) {
				attributes.remove(a);
				a.owner = null;
			}
		} else if (a != null) {
			a.value = value;
		} else {
			a = new XAttr(ownerDocument, namespaceURI, qualifiedName, value);
			a.owner = this;
			attributes.add(a);
		}
		// Runs on every call, even when it removes an attribute that was never there.
		changed();
	}

	public String getAttributeNS(String namespaceURI, String localName) {
		XAttr a = findNS(namespaceURI, localName);
		return a == null ? null : a.value;
	}

	public String getAttribute(String name) {
		// Passing the found attribute's namespace lets getAttributeNS find that same attribute,
		// since an unprefixed name is its own local name; when nothing matches, it asks the null
		// namespace.
		XAttr a = find(name);
		// an unprefixed name is read through getAttributeNS, where an element may answer from its
		// state (a form field gives what was typed into it)
		if (getPrefix(name) == null)
			return getAttributeNS(a == null ? null : a.namespaceURI, name);
		return a == null ? null : a.value;
	}

	public void setAttribute(String name, String value) {
		XAttr a = find(name);
		// An existing attribute keeps its namespace. A new prefixed one takes the namespace
		// declared for its prefix in scope, with "xmlns:p" going to XMLNS_NS, and a bare "xmlns"
		// also goes to XMLNS_NS. For example, "xl:href" under an ancestor with xmlns:xl="u" is
		// stored in namespace u, or in the null namespace when no such declaration exists.
		String ns = a != null ? a.namespaceURI : null;
		String prefix = getPrefix(name);
		if (a == null && prefix != null)
			ns = "xmlns".equals(prefix) ? XMLNS_NS : lookupNamespaceURI(prefix);
		else if (a == null && "xmlns".equals(name))
			ns = XMLNS_NS;
		setAttributeNS(ns, name, value);
	}

	public void removeAttribute(String name) {
		XAttr a = find(name);
		if (a != null)
			setAttributeNS(a.namespaceURI, a.qname, null);
	}

	public void removeAttributeNS(String namespaceURI, String localName) {
		XAttr a = findNS(namespaceURI, localName);
		if (a != null)
			setAttributeNS(a.namespaceURI, a.qname, null);
	}

	public boolean hasAttribute(String name) {
		return find(name) != null;
	}

	public boolean hasAttributeNS(String namespaceURI, String localName) {
		return findNS(namespaceURI, localName) != null;
	}

	public Attr getAttributeNode(String name) {
		return find(name);
	}

	public Attr getAttributeNodeNS(String namespaceURI, String localName) {
		return findNS(namespaceURI, localName);
	}

	/**
	 * Copies the name and value into this element instead of keeping the passed node, and returns
	 * the attribute that had that qualified name before, or null.
	 */
	public Attr setAttributeNode(Attr attr) {
		Attr old = find(attr.getName());
		setAttributeNS(attr.getNamespaceURI(), attr.getName(), attr.getValue());
		return old;
	}

	public Attr setAttributeNodeNS(Attr attr) {
		return setAttributeNode(attr);
	}

	public Attr removeAttributeNode(Attr attr) {
		setAttributeNS(attr.getNamespaceURI(), attr.getName(), null);
		return attr;
	}

	public boolean hasAttributes() {
		return !attributes.isEmpty();
	}

	public NamedNodeMap getAttributes() {
		// A live view over the attribute list; the named removals throw NOT_FOUND_ERR when nothing
		// matches.
		return new NamedNodeMap() {
			public Node getNamedItem(String name) {
				return find(name);
			}

			public Node setNamedItem(Node arg) {
				return setAttributeNode((Attr) arg);
			}

			public Node removeNamedItem(String name) {
				XAttr a = find(name);
				if (a == null)
					throw new DOMException(DOMException.NOT_FOUND_ERR, name);
				return removeAttributeNode(a);
			}

			public Node item(int index) {
				return index >= 0 && index < attributes.size() ? (Node) attributes.get(index) : null;
			}

			public int getLength() {
				return attributes.size();
			}

			public Node getNamedItemNS(String ns, String localName) {
				return findNS(ns, localName);
			}

			public Node setNamedItemNS(Node arg) {
				return setAttributeNode((Attr) arg);
			}

			public Node removeNamedItemNS(String ns, String localName) {
				XAttr a = findNS(ns, localName);
				if (a == null)
					throw new DOMException(DOMException.NOT_FOUND_ERR, localName);
				return removeAttributeNode(a);
			}
		};
	}

	public String getTagName() {
		return qname;
	}

	public String getNodeName() {
		return qname;
	}

	public short getNodeType() {
		return ELEMENT_NODE;
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public String getLocalName() {
		return getLocalName(qname);
	}

	public String getPrefix() {
		return getPrefix(qname);
	}

	public void setTextContent(String text) {
		// Removes every child, then adds at most one text node built by the document's table; a
		// null text, or an element with no document, leaves the element empty.
		while (hasChildNodes())
			removeChild(getFirstChild());
		if (text != null && ownerDocument != null)
			appendChild(ownerDocument.createTextNode(text));
	}

	public NodeList getElementsByTagName(String name) {
		SimpleNodeList found = new SimpleNodeList();
		collect(this, null, name, false, found);
		return found;
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		SimpleNodeList found = new SimpleNodeList();
		collect(this, namespaceURI, localName, true, found);
		return found;
	}

	/**
	 * Walks depth-first in document order, leaving out n itself but descending into every child. A
	 * name of "*" matches any tag, and with byNS an ns of "*" matches any namespace. Without byNS
	 * the full qualified name must match, so "h:p" is not found by "p".
	 */
	static void collect(Node n, String ns, String name, boolean byNS, SimpleNodeList found) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element) {
				boolean any = "*".equals(name);
				boolean match = byNS
					? ("*".equals(ns) || sameNS(ns, c.getNamespaceURI())) && (any || name.equals(c.getLocalName()))
					: any || name.equals(c.getNodeName());
				if (match)
					found.addElement(c);
			}
			collect(c, ns, name, byNS, found);
		}
	}

	public String lookupNamespaceURI(String prefix) {
		// A null prefix reads the default declaration xmlns; a declared empty value means no
		// namespace and gives null.
		String uri = prefix == null ? getAttribute("xmlns") : getAttributeNS(XMLNS_NS, prefix);
		if (uri != null)
			return uri.length() == 0 ? null : uri;
		// When no declaration is found here, the element's own prefix answers, or, for a null
		// prefix, its unprefixed name when it has a namespace.
		if (prefix != null && prefix.equals(getPrefix()) || prefix == null && getPrefix() == null && namespaceURI != null)
			return namespaceURI;
		// the root element's parent is the document, which asks the root again
		return getParentNode() instanceof Element ? super.lookupNamespaceURI(prefix) : null;
	}

	public String lookupPrefix(String uri) {
		for (int i = 0; i < attributes.size(); i++) {
			XAttr a = (XAttr) attributes.get(i);
			// Only prefixed declarations (xmlns:p) count, and p is returned; a default xmlns gives
			// no prefix.
			if (XMLNS_NS.equals(a.namespaceURI) && a.value.equals(uri) && a.getPrefix() != null)
				return a.getLocalName();
		}
		return super.lookupPrefix(uri);
	}

	/**
	 * Shows the data this element is bound to: by default, the text of the first node.
	 */
	public void watch(NodeList data) {
		// XDocument.update calls this when the selected nodes or their text change, and an empty
		// selection clears the text. The setTextContent here fires changed(), which returns at
		// once while XDocument is already updating.
		setTextContent(data.getLength() == 0 ? "" : org.tortator.core.util.DOMUtils.getTextContent(data.item(0)));
	}

	public TypeInfo getSchemaTypeInfo() {
		return null;
	}

	public void setIdAttribute(String name, boolean isId) {
	}

	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
	}

	public void setIdAttributeNode(Attr idAttr, boolean isId) {
	}

	public Node cloneNode(boolean deep) {
		XElement copy = (XElement) super.cloneNode(deep);
		// Each attribute is copied and owned by the copy, so editing one element's attributes does
		// not reach the other.
		copy.attributes = new ArrayList();
		for (int i = 0; i < attributes.size(); i++) {
			XAttr a = (XAttr) ((XAttr) attributes.get(i)).cloneNode(false);
			a.owner = copy;
			copy.attributes.add(a);
		}
		return copy;
	}

	void adopt(XDocument doc) {
		super.adopt(doc);
		// Attributes are not children, so ParentNode.adopt does not reach them; their owner
		// document is set here.
		for (int i = 0; i < attributes.size(); i++)
			((XAttr) attributes.get(i)).ownerDocument = doc;
	}

	public String toString() {
		return "<" + qname + ">";
	}
}
