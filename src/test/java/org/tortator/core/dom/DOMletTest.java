/*
 * Exercises the DOMlet parser together with the element and text classes chosen per namespace, the
 * XML writer and XPath. Parsing is checked for namespaces, internal entities, character references
 * and CDATA, and malformed input must raise DOMException with SYNTAX_ERR. The urn:test:hooks
 * namespace is expected to build Hooked and CountingText nodes, so parsing, editing and cloning
 * show up in their overridden methods. Written XML must reparse to the same tree and the same
 * text. XPath prefixes must resolve at evaluation, and callbacks must be found through ancestors
 * and a document holder.
 */
package org.tortator.core.dom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.tortator.core.util.XMLWriter;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;
import org.tortator.core.xpath.XPathParser;

/**
 * The parser, the element tables, the writer and XPath, as the parts rely on them.
 */
public class DOMletTest {
	/** An element class of the test namespace that records every attribute change. */
	public static class Hooked extends XElement {
		/**
		 * Holds "qname=value" strings in call order; the hook test expects a removal to appear
		 * here as "b=null".
		 */
		Vector changes = new Vector();

		/**
		 * Records every write that reaches setAttributeNS before applying it, so the parser's
		 * namespace declaration is counted as well.
		 */
		public void setAttributeNS(String ns, String qname, String value) {
			changes.addElement(qname + "=" + value);
			super.setAttributeNS(ns, qname, value);
		}
	}

	/** A text class of the test namespace that counts the changes to its data. */
	public static class CountingText extends XText {
		/**
		 * Counts appendData calls; a parsed text node with one run of characters must be filled by
		 * exactly one call.
		 */
		int changes;

		CountingText() {
		}

		public void appendData(String s) {
			changes++;
			super.appendData(s);
		}
	}

	static DOMlet parse(String xml) {
		return DOMlet.create(xml.toCharArray(), "test");
	}

	@Test
	public void namespacesEntitiesAndAbsentAttributes() {
		// Covers a DOCTYPE internal entity, a default and a prefixed namespace, predefined,
		// numeric and HTML named references, an undeclared reference and a CDATA section.
		DOMlet doc = parse("<!DOCTYPE page [<!ENTITY greet \"hello &amp; welcome\">]>"
			+ "<page xmlns='urn:a' xmlns:b='urn:b'><b:item b:k='1' plain='x&lt;y'>a&nbsp;b &greet; &#65;&copy;&unknown;</b:item>"
			+ "<![CDATA[<raw>]]></page>");
		Element root = doc.getDocumentElement();
		assertEquals("urn:a", root.getNamespaceURI());
		Element item = (Element) root.getFirstChild();
		assertEquals("urn:b", item.getNamespaceURI());
		assertEquals("item", item.getLocalName());
		assertEquals("1", item.getAttributeNS("urn:b", "k"));
		assertEquals("x<y", item.getAttribute("plain"));
		// An absent attribute reads as null here, whether looked up by name or by namespace and
		// local name.
		assertNull(item.getAttribute("missing"));
		assertNull(item.getAttributeNS("urn:b", "missing"));
		// nbsp and copy become U+00A0 and U+00A9, &#65; becomes A, the internal entity expands to
		// its replacement text, and the undeclared &unknown; stays as literal text instead of
		// raising an error.
		assertEquals("a\u00a0b hello & welcome A\u00a9&unknown;", item.getTextContent());
		assertEquals("<raw>", root.getLastChild().getNodeValue());
		assertEquals("hello & welcome", doc.getValue("greet"));
		// An element of a namespace with no class of its own is built as plain XElement.
		assertSame(XElement.class, item.getClass());
	}

	@Test
	public void malformedInputIsASyntaxError() {
		// A mismatched end tag, an unquoted attribute value, text with no root element, and an
		// unclosed element.
		String[] bad = { "<a><b></a>", "<a x=1/>", "text", "<a>" };
		for (int i = 0; i < bad.length; i++) {
			try {
				parse(bad[i]);
				fail(bad[i]);
			} catch (DOMException e) {
				// Passing the input as the message names the failing case in the assertion.
				assertEquals(bad[i], DOMException.SYNTAX_ERR, e.code);
			}
		}
	}

	@Test
	public void elementClassesPerNamespaceAndTheAttributeHook() {
		DOMlet doc = parse("<h:root xmlns:h='urn:test:hooks' a='1'><h:child b='2'>text</h:child><o:plain xmlns:o='urn:other'/></h:root>");
		Hooked root = (Hooked) doc.getDocumentElement();
		// Both the namespace declaration and the plain attribute pass through setAttributeNS
		// during parsing, in document order.
		assertEquals("[xmlns:h=urn:test:hooks, a=1]", root.changes.toString());
		Hooked child = (Hooked) root.getFirstChild();
		assertEquals(1, ((CountingText) child.getFirstChild()).changes);
		assertSame(XElement.class, root.getLastChild().getClass());

		// Each set, each removal and each Attr value change must pass through setAttributeNS,
		// while getAttributeNode for an absent name records nothing, so the list gains exactly
		// b=3, b=null, c=4 and c=5.
		child.setAttribute("b", "3");
		child.removeAttribute("b");
		child.getAttributeNode("c");
		child.setAttribute("c", "4");
		((org.w3c.dom.Attr) child.getAttributeNode("c")).setValue("5");
		assertEquals("[b=2, b=3, b=null, c=4, c=5]", child.changes.toString());
		assertNull(child.getAttribute("b"));

		// A deep clone keeps the element and text classes and the attribute values, and has no
		// parent.
		Hooked copy = (Hooked) child.cloneNode(true);
		assertEquals("5", copy.getAttribute("c"));
		assertTrue(copy.getFirstChild() instanceof CountingText);
		assertNull(copy.getParentNode());
		// createElementNS must pick the class by namespace just as the parser does.
		Element made = doc.createElementNS("urn:test:hooks", "h:made");
		assertTrue(made instanceof Hooked);
	}

	@Test
	public void writtenXmlReadsBackToTheSameTree() {
		// Built by hand with a prefixed element, an unprefixed element in another namespace and
		// one with no namespace, plus an attribute and a text node holding characters that need
		// escaping.
		XDocument doc = new XDocument();
		Element root = doc.createElementNS("urn:r", "r:root");
		doc.appendChild(root);
		Element child = doc.createElementNS("urn:c", "child");
		child.setAttributeNS("urn:x", "x:at", "a\"b<c>&\n");
		child.appendChild(doc.createTextNode("1 < 2 & \u00e9"));
		root.appendChild(child);
		root.appendChild(doc.createElementNS(null, "bare"));

		// The quote, angle brackets, ampersand and newline in the attribute must come back
		// unchanged after parsing, and the last assertion also requires writing the reparsed tree
		// to give the same string.
		String xml = XMLWriter.getXML(doc);
		Element back = parse(xml).getDocumentElement();
		assertEquals("urn:r", back.getNamespaceURI());
		Element c = (Element) back.getFirstChild();
		assertEquals("urn:c", c.getNamespaceURI());
		assertEquals("a\"b<c>&\n", c.getAttributeNS("urn:x", "at"));
		assertEquals("1 < 2 & \u00e9", c.getTextContent());
		assertNull(back.getLastChild().getNamespaceURI());
		assertEquals(xml, XMLWriter.getXML(back.getOwnerDocument()));
	}

	@Test
	public void xpathResolvesPrefixesWhenEvaluated() {
		// Both expressions are parsed before any document exists, so their prefixes are bound only
		// at evaluation; xhtml and xoe resolve with no context definition, while d needs
		// definePrefix.
		XPath path = XPathParser.singleton.parse("//xhtml:a[@name='x']/xoe:note/text()");
		XPath data = XPathParser.singleton.parse("count(//d:item)");
		DOMlet doc = parse("<html xmlns='http://www.w3.org/1999/xhtml'><body><a name='y'/>"
			+ "<a name='x'><note xmlns='http://tortator.org/ns/2001'>hi</note></a>"
			+ "<list xmlns='urn:data'><item>1</item><item>2</item></list></body></html>");
		assertEquals("hi", XPath.findString(doc, path));
		XPathContext context = new XPathContext();
		context.definePrefix("d", "urn:data");
		// count() yields its number as the string "2".
		assertEquals("2", XPath.findString(context, doc, data));
		Node list = XPath.findFirstNode(context, doc, "//d:list");
		assertEquals(2, XPath.findNodes(list, "*").getLength());
		// No match gives null from both findString and findFirstNode.
		assertNull(XPath.findString(doc, "//xhtml:missing"));
		assertNull(XPath.findFirstNode(doc, "//xhtml:missing"));
		// [2] counts among the a elements that share a parent, so it picks the second one.
		assertEquals("x", ((Element) XPath.findFirstNode(doc, "//xhtml:a[2]")).getAttribute("name"));

		SimpleNodeList found = new SimpleNodeList();
		// The pushed node becomes the context for the relative expressions below.
		context.pushNode(list);
		// evalToNodes appends to the list without clearing it: one match plus two gives three, so
		// the first item is in the list twice.
		XPathParser.singleton.parse("d:item[starts-with(., '1')]").evalToNodes(context, found);
		XPathParser.singleton.parse("d:item").evalToNodes(context, found);
		assertEquals(3, found.getLength());
	}

	@Test
	public void callbacksAreFoundUpTheTreeAndInTheHolder() {
		DOMlet doc = parse("<a><b><c/></b></a>");
		Node c = doc.getDocumentElement().getFirstChild().getFirstChild();
		final Vector calls = new Vector();
		Callback cb = new Callback() {
			public void invoke(Node source, Object payload) {
				calls.addElement(payload);
			}
		};
		// A callback set on the document is found from a descendant two levels down.
		doc.setCallback("href", cb);
		assertSame(cb, ((XNode) c).getCallback("href"));
		XDocument host = parse("<frame/>");
		doc.setCallback("href", null);
		// With the document's own callback cleared, the lookup goes on into the holder node's
		// document.
		doc.setDocumentHolder((XNode) host.getDocumentElement());
		host.setCallback("href", cb);
		assertSame(cb, ((XNode) c).getCallback("href"));
		// With propagation off, the search stops at this document and no longer reaches the
		// holder.
		doc.setCallbackPropagate(false);
		assertNull(((XNode) c).getCallback("href"));
	}
}
