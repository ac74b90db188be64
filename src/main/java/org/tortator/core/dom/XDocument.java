package org.tortator.core.dom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

import org.tortator.core.util.DOMUtils;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;

/**
 * A document. Its elements and text nodes are made from the classes that the element tables
 * (every org/tortator/core/dom/elements.txt on the class path: lines "table tag class", the tag
 * "*" for any other, "#text" for text) name for their namespace, or for the document's key (a
 * namespace or a DTD system id) when they have none; other tags are plain XElements.
 */
public class XDocument extends ParentNode implements Document, EntityResolver {
	private static final String TEXT = "#text";
	private static final String ANY = "*";
	private static Hashtable tables;

	public int version;

	private String key;
	private URL url;
	private URL baseURL;
	private XNode holder;
	private boolean propagate = true;
	Hashtable entities = new Hashtable();
	private Hashtable bindings;
	/** The document each bound element follows. */
	private static final java.util.Map boundTo = new java.util.WeakHashMap();
	private boolean updating;

	public XDocument() {
		this(null, null);
	}

	public XDocument(String system) {
		this(system, null);
	}

	public XDocument(String system, String key) {
		this.key = key;
		if (system != null && system.length() > 0) {
			try {
				url = new URL(system);
			} catch (MalformedURLException e) {
				// a name rather than a location: the document has no URL
			}
		}
	}

	void setKey(String key) {
		this.key = key;
	}

	String getKey() {
		return key;
	}

	private static synchronized Hashtable tables() {
		if (tables == null) {
			tables = new Hashtable();
			try {
				java.util.Enumeration files = XDocument.class.getClassLoader().getResources("org/tortator/core/dom/elements.txt");
				while (files.hasMoreElements()) {
					InputStream in = ((URL) files.nextElement()).openStream();
					BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
					for (String line; (line = r.readLine()) != null;) {
						StringTokenizer st = new StringTokenizer(line);
						if (st.countTokens() < 3 || line.startsWith("#"))
							continue;
						String table = st.nextToken(), tag = st.nextToken(), cls = st.nextToken();
						Hashtable t = (Hashtable) tables.get(table);
						if (t == null)
							tables.put(table, t = new Hashtable());
						t.put(tag, cls);
					}
					r.close();
				}
			} catch (IOException e) {
				throw new InternalError(e.toString());
			}
		}
		return tables;
	}

	private static Object make(String table, String tag, Class fallback) {
		Hashtable t = table == null ? null : (Hashtable) tables().get(table);
		Object cls = null;
		if (t != null) {
			cls = t.get(tag);
			if (cls == null && tag != TEXT)
				cls = t.get(ANY);
		}
		try {
			if (cls instanceof String) {
				try {
					cls = Class.forName((String) cls);
				} catch (ClassNotFoundException e) {
					cls = fallback;
				}
				t.put(tag, cls);
			}
			return instantiate(cls == null ? fallback : (Class) cls);
		} catch (ReflectiveOperationException e) {
			throw new DOMException(DOMException.INVALID_STATE_ERR, "cannot make " + tag + ": " + e);
		}
	}

	private static Object instantiate(Class cls) throws ReflectiveOperationException {
		Constructor c = cls.getDeclaredConstructor();
		c.setAccessible(true);
		return c.newInstance();
	}

	private String defaultNamespace() {
		return key == null || key.endsWith(".xml") || key.endsWith(".dtd") ? null : key;
	}

	/**
	 * Makes an element of the given class, whatever its name.
	 */
	public Element createElementNS(String namespaceURI, String qualifiedName, Class cls) {
		try {
			XElement e = (XElement) instantiate(cls);
			e.init(this, namespaceURI, qualifiedName);
			return e;
		} catch (ReflectiveOperationException ex) {
			throw new DOMException(DOMException.INVALID_STATE_ERR, "cannot make " + cls + ": " + ex);
		}
	}

	public Element createElementNS(String namespaceURI, String qualifiedName) {
		if (namespaceURI != null && namespaceURI.length() == 0)
			namespaceURI = null;
		XElement e = (XElement) make(namespaceURI != null ? namespaceURI : key, XNode.getLocalName(qualifiedName), XElement.class);
		e.init(this, namespaceURI, qualifiedName);
		return e;
	}

	public Element createElement(String tagName) {
		return createElementNS(defaultNamespace(), tagName);
	}

	/**
	 * A text node of the class the table names for the given namespace, or for this document.
	 */
	XText createText(String namespaceURI) {
		String table = namespaceURI != null ? namespaceURI : key;
		if (table == null && getDocumentElement() != null)
			table = getDocumentElement().getNamespaceURI();
		XText t = (XText) make(table, TEXT, XText.class);
		t.ownerDocument = this;
		return t;
	}

	public Text createTextNode(String data) {
		XText t = createText(null);
		t.appendData(data);
		return t;
	}

	public CDATASection createCDATASection(String data) {
		throw DOMException.notSupported("CDATA sections");
	}

	public Comment createComment(String data) {
		throw DOMException.notSupported("comments");
	}

	public ProcessingInstruction createProcessingInstruction(String target, String data) {
		throw DOMException.notSupported("processing instructions");
	}

	public EntityReference createEntityReference(String name) {
		throw DOMException.notSupported("entity references");
	}

	public Attr createAttribute(String name) {
		return new XAttr(this, null, name, "");
	}

	public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
		return new XAttr(this, namespaceURI, qualifiedName, "");
	}

	public DocumentFragment createDocumentFragment() {
		XDocumentFragment f = new XDocumentFragment();
		f.ownerDocument = this;
		return f;
	}

	public Element getDocumentElement() {
		for (Node n = getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	public Element getElementById(String id) {
		return find(this, id);
	}

	private static Element find(Node n, String id) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Element && id.equals(((Element) c).getAttribute("id")))
				return (Element) c;
			Element e = find(c, id);
			if (e != null)
				return e;
		}
		return null;
	}

	public NodeList getElementsByTagName(String name) {
		SimpleNodeList found = new SimpleNodeList();
		XElement.collect(this, null, name, false, found);
		return found;
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		SimpleNodeList found = new SimpleNodeList();
		XElement.collect(this, namespaceURI, localName, true, found);
		return found;
	}

	/**
	 * A copy of the node made by this document's element table.
	 */
	public Node importNode(Node node, boolean deep) {
		switch (node.getNodeType()) {
		case ELEMENT_NODE: {
			Element e = createElementNS(node.getNamespaceURI(), node.getNodeName());
			NamedNodeMap attrs = node.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Node a = attrs.item(i);
				e.setAttributeNS(a.getNamespaceURI(), a.getNodeName(), a.getNodeValue());
			}
			if (deep)
				for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
					Node copy = c.getNodeType() == TEXT_NODE || c.getNodeType() == CDATA_SECTION_NODE
						? copyText(c, e.getNamespaceURI())
						: importNode(c, true);
					if (copy != null)
						e.appendChild(copy);
				}
			return e;
		}
		case TEXT_NODE:
		case CDATA_SECTION_NODE:
			return copyText(node, null);
		case ATTRIBUTE_NODE:
			return new XAttr(this, node.getNamespaceURI(), node.getNodeName(), node.getNodeValue());
		case DOCUMENT_FRAGMENT_NODE: {
			DocumentFragment f = createDocumentFragment();
			if (deep)
				for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
					f.appendChild(importNode(c, true));
			return f;
		}
		default:
			return null;
		}
	}

	private Node copyText(Node text, String namespaceURI) {
		XText t = createText(namespaceURI);
		t.appendData(text.getNodeValue());
		return t;
	}

	public Node adoptNode(Node source) {
		if (source.getParentNode() != null)
			source.getParentNode().removeChild(source);
		((XNode) source).adopt(this);
		return source;
	}

	public String getNodeName() {
		return "#document";
	}

	public short getNodeType() {
		return DOCUMENT_NODE;
	}

	public Document getOwnerDocument() {
		return null;
	}

	public URL getURL() {
		return url;
	}

	public void setURL(URL url) {
		this.url = url;
	}

	public void setBaseURL(URL baseURL) {
		this.baseURL = baseURL;
	}

	/**
	 * The URL relative links resolve against: the base a page names, else its own URL.
	 */
	public URL getBaseURL() {
		return baseURL != null ? baseURL : url;
	}

	/**
	 * A frame calls this as it shows the document again; no document keeps whether it changed.
	 */
	public void clearModified() {
	}

	/**
	 * The node (a frame) that shows this document, or null.
	 */
	public XNode getDocumentHolder() {
		return holder;
	}

	public void setDocumentHolder(XNode holder) {
		this.holder = holder;
	}

	/**
	 * Whether a callback that this document lacks is looked up in the node that holds it.
	 */
	public void setCallbackPropagate(boolean propagate) {
		this.propagate = propagate;
	}

	public Callback getCallback(String name) {
		Callback cb = super.getCallback(name);
		if (cb == null && propagate && holder != null)
			cb = holder.getCallback(name);
		return cb;
	}

	/**
	 * The text of an entity the document declares, else of a known HTML entity.
	 */
	public String getValue(String name) {
		String v = (String) entities.get(name);
		return v != null ? v : DefaultEntityResolver.getInstance().getValue(name);
	}

	/**
	 * Binds the elements that carry xoe:xpath attributes and follow no data yet to the
	 * document's own data; those already bound to other data keep it.
	 */
	public void expandUsingXPathAttributes() {
		expandUnbound(this);
	}

	private void expandUnbound(Node n) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			String xpath = c instanceof XElement ? ((XElement) c).getAttributeNS(XPath.XOE_NS, "xpath") : null;
			boolean bound;
			synchronized (boundTo) {
				bound = boundTo.containsKey(c);
			}
			if (xpath != null && !bound)
				bind((XElement) c, this, null, org.tortator.core.xpath.XPathParser.singleton.parse(xpath));
			expandUnbound(c);
		}
	}

	/**
	 * Gives the element the nodes that the path selects from the context node, now and after each
	 * change of this document that changes them; it no longer follows the data it followed before.
	 */
	public void bind(XElement e, Node context, XPathContext xc, XPath path) {
		XDocument old;
		synchronized (boundTo) {
			old = (XDocument) boundTo.put(e, this);
		}
		if (old != null && old != this)
			old.unbind(e);
		bindTo(e, context, xc, path);
	}

	private synchronized void unbind(XElement e) {
		if (bindings != null)
			bindings.remove(e);
	}

	private synchronized void bindTo(XElement e, Node context, XPathContext xc, XPath path) {
		if (bindings == null)
			bindings = new Hashtable();
		Object[] b = new Object[] { context, xc, path, null };
		bindings.put(e, b);
		update(e, b);
	}

	private void update(XElement e, Object[] b) {
		NodeList nodes = XPath.findNodes((XPathContext) b[1], (Node) b[0], (XPath) b[2]);
		StringBuffer seen = new StringBuffer();
		for (int i = 0; i < nodes.getLength(); i++)
			seen.append(System.identityHashCode(nodes.item(i))).append(':').append(DOMUtils.getTextContent(nodes.item(i))).append('\u0000');
		if (!seen.toString().equals(b[3])) {
			b[3] = seen.toString();
			e.watch(nodes);
		}
	}

	/**
	 * A node of this document changed: the bound elements whose data changed are told.
	 */
	void changed() {
		if (bindings == null || updating)
			return;
		synchronized (this) {
			updating = true;
			try {
				Object[] bound = bindings.keySet().toArray();
				for (int i = 0; i < bound.length; i++)
					update((XElement) bound[i], (Object[]) bindings.get(bound[i]));
			} finally {
				updating = false;
			}
		}
	}

	public String lookupNamespaceURI(String prefix) {
		Element root = getDocumentElement();
		return root == null ? null : root.lookupNamespaceURI(prefix);
	}

	public Node cloneNode(boolean deep) {
		XDocument copy = (XDocument) super.cloneNode(false);
		copy.holder = null;
		copy.bindings = null;
		copy.entities = (Hashtable) entities.clone();
		if (deep)
			for (Node c = getFirstChild(); c != null; c = c.getNextSibling())
				copy.appendChild(c.cloneNode(true));
		return copy;
	}

	public DocumentType getDoctype() {
		return null;
	}

	public DOMImplementation getImplementation() {
		throw DOMException.notSupported("getImplementation");
	}

	public String getInputEncoding() {
		return "UTF-8";
	}

	public String getXmlEncoding() {
		return "UTF-8";
	}

	public boolean getXmlStandalone() {
		return false;
	}

	public void setXmlStandalone(boolean standalone) {
	}

	public String getXmlVersion() {
		return "1.0";
	}

	public void setXmlVersion(String version) {
	}

	public boolean getStrictErrorChecking() {
		return false;
	}

	public void setStrictErrorChecking(boolean strict) {
	}

	public String getDocumentURI() {
		return url == null ? null : url.toString();
	}

	public void setDocumentURI(String uri) {
		try {
			url = uri == null ? null : new URL(uri);
		} catch (MalformedURLException e) {
			url = null;
		}
	}

	public DOMConfiguration getDomConfig() {
		throw DOMException.notSupported("getDomConfig");
	}

	public void normalizeDocument() {
	}

	public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
		throw DOMException.notSupported("renameNode");
	}

	public String toString() {
		return getClass().getName() + "[" + (url != null ? url.toString() : "") + "]";
	}
}
