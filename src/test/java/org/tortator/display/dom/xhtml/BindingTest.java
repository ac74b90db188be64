/*
 * Checks data binding in a shown page. expandUsingXPathAttributes links binding.xhtml to a
 * separate data document, after which text and select elements must show bound values and follow
 * later edits to the data. A select copies the data's options with their values, and Notes builds
 * a table from the data's XLink links. A stub IURLViewer, registered before each test and removed
 * after, makes the pages that links load, so an embedded page can be recognised by its href.
 */
package org.tortator.display.dom.xhtml;

import static org.junit.Assert.*;

import java.awt.EventQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.tortator.core.content.ContentElement;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.xpath.XPath;
import org.tortator.services.IURLViewer;

/**
 * Elements bound to data by xoe:xpath show it and follow its changes; Notes lists XLink elements.
 */
public class BindingTest {
	/**
	 * The XLink namespace declaration, spliced into the data's root element so the links' xlink
	 * attributes get that namespace.
	 */
	static final String XLINK = "xmlns:xlink='http://www.w3.org/1999/xlink'";
	private Shown shown;
	private XDocument data;
	/**
	 * Makes a small XHTML page that names the href, which the Notes test looks for; getInterfaces
	 * reports IURLViewer.INTERFACE so the locator can find this service by it.
	 */
	private final IURLViewer viewer = new IURLViewer() {
		public XDocument getPage(String href) {
			return DOMlet.create(("<html xmlns='http://www.w3.org/1999/xhtml'><body>page " + href + "</body></html>").toCharArray(), href);
		}

		public Document getPage(ContentElement content) {
			return null;
		}

		public void init(Document config) {
		}

		public String[] getFunctionalities() {
			return null;
		}

		public String[] getInterfaces(String functionality) {
			return new String[] { IURLViewer.INTERFACE };
		}

		public String[] getFeatures(String functionality) {
			return null;
		}

		public String[] getInformation() {
			return null;
		}
	};

	@Before
	public void show() throws Exception {
		ServiceLocator.registerService(viewer);
		shown = new Shown("binding.xhtml", 300, 300);
		// Two item elements for the select's options, two links with show replace and embed for
		// Notes, and one XHTML option element to be copied.
		data = DOMlet.create(("<data " + XLINK + "><name>Ann</name><item>one</item><item>two</item>"
			+ "<link xlink:show='replace' xlink:href='a.xhtml'/><link xlink:show='embed' xlink:href='b.xhtml'/>"
			+ "<option xmlns='http://www.w3.org/1999/xhtml' value='r'>Red</option></data>").toCharArray(), "data");
		// Binding changes the shown DOM, so it runs on the AWT event thread, and the test waits
		// for it before settling.
		EventQueue.invokeAndWait(() -> DOMUtils.expandUsingXPathAttributes(shown.doc, data, null));
		Shown.settle();
	}

	@After
	public void close() throws Exception {
		ServiceLocator.unregisterService(viewer);
		shown.close();
	}

	private String[] items() {
		// Reads the options from the AWT Choice that shows the select, not from the DOM, so the
		// check covers what is on screen.
		java.awt.Choice c = (java.awt.Choice) ((Select) shown.byId("s")).getVis();
		String[] items = new String[c.getItemCount()];
		for (int i = 0; i < items.length; i++)
			items[i] = c.getItem(i);
		return items;
	}

	@Test
	public void textAndSelectShowTheirDataAndFollowItsChanges() throws Exception {
		assertTrue(LayoutTest.text(shown.doc, "Ann").texts.size() > 0);
		assertArrayEquals(new String[] { "one", "two" }, items());

		EventQueue.invokeAndWait(() -> {
			// Both edits run on the event thread: the name's text is replaced and a third item is
			// appended, and the shown text and select must follow.
			XPath.findFirstNode(data, "/data/name").getFirstChild().setNodeValue("Bob");
			Element item = data.createElement("item");
			item.appendChild(data.createTextNode("three"));
			data.getDocumentElement().appendChild(item);
		});
		Shown.settle();
		assertEquals("Bob", ((TextElement) shown.byId("t")).getTextContent());
		assertTrue(LayoutTest.text(shown.doc, "Bob").texts.size() > 0);
		assertArrayEquals(new String[] { "one", "two", "three" }, items());
	}

	@Test
	public void aPickPastTheEndOfFewerItemsFallsBackToTheFirst() throws Exception {
		java.awt.Choice c = (java.awt.Choice) ((Select) shown.byId("s")).getVis();
		// Selects the second item and sends the ItemEvent that a programmatic select does not
		// fire, then removes that item from the data and lays out again; the choice must shrink to
		// the one remaining entry.
		EventQueue.invokeAndWait(() -> {
			c.select(1);
			c.dispatchEvent(new java.awt.event.ItemEvent(c, java.awt.event.ItemEvent.ITEM_STATE_CHANGED, "two", java.awt.event.ItemEvent.SELECTED));
			data.getDocumentElement().removeChild(XPath.findFirstNode(data, "/data/item[2]"));
			shown.render.doLayout();
		});
		Shown.settle();
		assertArrayEquals(new String[] { "one" }, items());
	}

	@Test
	public void optionsOfTheDataAreCopiedWithTheirValues() throws Exception {
		// The copied option keeps its value attribute.
		assertEquals("r", ((Element) ((Select) shown.byId("o")).getElementsByTagName("option").item(0)).getAttribute("value"));
	}

	@Test
	public void notesListsTheLinks() throws Exception {
		Notes notes = (Notes) shown.byId("n");
		Element table = (Element) notes.getFirstChild();
		assertTrue(table instanceof Table);
		// One row per link.
		assertEquals(2, table.getElementsByTagName("tr").getLength());
		// The replace link becomes an anchor that keeps the link's href.
		Anchor a = (Anchor) table.getElementsByTagName("a").item(0);
		assertEquals("a.xhtml", a.getAttribute("href"));
		// The embed link becomes an iframe holding the page the stub viewer made for its href, and
		// that page must be visible and laid out.
		IFrame embed = (IFrame) table.getElementsByTagName("iframe").item(0);
		assertTrue(embed.getDocument().getDocumentElement().getTextContent().contains("page b.xhtml"));
		assertTrue(embed.getVis().isShowing());
		assertTrue(LayoutTest.text(embed.getDocument(), "page b.xhtml").texts.size() > 0);
	}
}
