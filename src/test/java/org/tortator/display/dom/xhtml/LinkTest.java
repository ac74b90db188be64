/*
 * Shows pages in a Shown window and checks two things: clicks on a link and on an image map's
 * areas reach the document's "href" callback, and frames and iframes load, lay out and scroll
 * their own documents. Each test builds its window from a resource page or an inline XHTML string
 * and stores it in the shown field, which the @After method closes. Most clicks are synthetic
 * events from Shown.click, but one is a real mouse press by Robot on a scrollbar. Loading and
 * layout finish on the AWT event thread, so the tests wait through Shown.waitFor and Shown.settle
 * before they assert.
 */
package org.tortator.display.dom.xhtml;

import static org.junit.Assert.*;

import java.awt.Component;
import java.net.URL;

import org.junit.After;
import org.junit.Test;

/**
 * Links, image maps and frames: what a click reaches, and what a frame shows.
 */
public class LinkTest {
	/**
	 * Each test sets this field, and close() disposes it after the test.
	 */
	private Shown shown;

	@After
	public void close() throws Exception {
		shown.close();
	}

	@Test
	public void clicksOnLinksAndMapAreasReachTheCallbackWithTheHref() throws Exception {
		shown = new Shown("links.xhtml", 300, 200);
		shown.record("href");
		Shown.click((Component) LayoutTest.text(shown.doc, "next page").texts.elementAt(0), 2, 2);
		assertEquals("href:next.xhtml", shown.next());
		Image map = (Image) shown.byId("map");
		// The map's size is known only once its picture has loaded, and clicks sent before it is
		// 40 pixels wide could miss the areas.
		Shown.waitFor(() -> map.getVis().getWidth() == 40);
		Shown.click(map.getVis(), 5, 5);
		assertEquals("href:left", shown.next());
		Shown.click(map.getVis(), 31, 14);
		assertEquals("href:right", shown.next());
		Shown.click(map.getVis(), 35, 5);
		assertEquals("href:all", shown.next());
		// A point that no area covers gives no callback, so poll returns null at once instead of
		// waiting.
		Shown.click(map.getVis(), 39, 29);
		assertNull(shown.calls.poll());
	}

	@Test
	public void framesShowTheirOwnDocumentsAndScrollByLinesAndToAnAnchor() throws Exception {
		shown = new Shown("frames.xhtml", 300, 300);
		Frame top = (Frame) shown.byId("top"), left = (Frame) shown.byId("left"), right = (Frame) shown.byId("right");
		// Frame documents and sizes arrive after the window first settles, so both are polled
		// before any geometry is asserted.
		Shown.waitFor(() -> right.getDocument() != null && left.getVis().getWidth() > 0);
		// In a 300 by 300 window the top frame takes a 40-pixel row and leaves 260 pixels, which
		// the left and right frames split as 150 and 150.
		assertEquals(new java.awt.Rectangle(0, 0, 300, 40), top.getVis().getBounds());
		assertEquals(150, left.getVis().getWidth());
		assertEquals(260, left.getVis().getHeight());
		assertEquals(150, right.getVis().getX());
		assertTrue(top.getDocument().getDocumentElement().getTextContent().contains("Top frame"));
		assertNotNull(Shown.first((java.awt.Container) top.getVis(), Text.Render.class));

		IFrame inner = (IFrame) right.getDocument().getElementById("i");
		assertEquals(new java.awt.Dimension(120, 50), inner.getVis().getSize());
		assertTrue(inner.getDocument().getDocumentElement().getTextContent().contains("Inner frame"));
		// A longer page, resolved against the left frame's URL, is loaded into the iframe so that
		// the iframe has something to scroll.
		inner.setDocument(org.tortator.core.dom.DOMlet.create(new URL(left.getURL(), "long.xhtml").toString()));
		Shown.settle();
		java.awt.ScrollPane nested = (java.awt.ScrollPane) inner.getVis();
		java.awt.Point at = nested.getLocationOnScreen();
		java.awt.Robot pen = new java.awt.Robot();
		// The real pointer presses 6 pixels in from the pane's bottom-right corner, on the
		// vertical scrollbar's down arrow, and one line step must move the view at least 10
		// pixels.
		pen.mouseMove(at.x + nested.getWidth() - 6, at.y + nested.getHeight() - 6);
		pen.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		pen.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
		Shown.settle();
		assertTrue("a down arrow scrolls a line", nested.getScrollPosition().y >= 10);

		java.awt.ScrollPane pane = (java.awt.ScrollPane) left.getVis();
		Anchor end = (Anchor) left.getDocument().getElementById("end");
		// The anchor lies below the 260-pixel visible height, so following the link to it has to
		// scroll.
		assertTrue(end.refPosY > 260);
		Shown.click((Component) LayoutTest.text(left.getDocument(), "to the end").texts.elementAt(0), 2, 2);
		Shown.settle();
		assertTrue(pane.getScrollPosition().y > 0);
		// The pane scrolls to the anchor's y unless that is past the end, in which case it stops
		// at the maximum minus the visible amount.
		assertEquals(Math.min(end.refPosY, pane.getVAdjustable().getMaximum() - pane.getVAdjustable().getVisibleAmount()),
			pane.getScrollPosition().y);

		// Setting the document again, with a URL that has no fragment, must bring the scroll back
		// to the top.
		left.setDocument(left.getDocument(), new URL(left.getURL(), "long.xhtml"));
		Shown.settle();
		assertEquals(0, pane.getScrollPosition().y);
	}

	@Test
	public void framesetSizesMayHaveBlanksAfterTheCommasAndAFramesetMayHoldNoFrame() throws Exception {
		shown = new Shown(org.tortator.core.dom.DOMlet.create(("<html xmlns='http://www.w3.org/1999/xhtml'>"
			+ "<frameset rows='20, 30%, *' cols='*, 100'><frame/><frameset rows=''/></frameset></html>").toCharArray(), "f"), 300, 300);
		FrameSet set = (FrameSet) shown.doc.getElementsByTagName("frameset").item(0);
		// In 300 pixels, rows '20, 30%, *' give 20 fixed, 90 for 30% and 300-20-90=190 for the
		// star, and cols '*, 100' give 100 fixed and 200 for the star.
		assertArrayEquals(new int[] { 20, 90, 190 }, set.rows);
		assertArrayEquals(new int[] { 200, 100 }, set.cols);
		Frame frame = (Frame) shown.doc.getElementsByTagName("frame").item(0);
		// The only frame fills the first cell, 200 wide by 20 high, while the empty nested
		// frameset fills a cell without adding a frame.
		assertEquals(new java.awt.Rectangle(0, 0, 200, 20), frame.getVis().getBounds());
	}

	@Test
	public void aFrameWhoseSourceIsNotAPageStaysEmptyAndTakesAnotherDocument() throws Exception {
		// The source is an XML resource that is not an XHTML page, so the frame is left without a
		// document.
		shown = new Shown(org.tortator.core.dom.DOMlet.create(("<html xmlns='http://www.w3.org/1999/xhtml'><frameset><frame src='"
			+ Shown.class.getResource("/org/tortator/hello/package.xml") + "'/></frameset></html>").toCharArray(), "f"), 300, 300);
		Frame frame = (Frame) shown.doc.getElementsByTagName("frame").item(0);
		assertNull(frame.getDocument());
		org.w3c.dom.Document page = org.tortator.core.dom.DOMlet.create("<html xmlns='http://www.w3.org/1999/xhtml'/>".toCharArray(), "p");
		// The frame's view is an AWT component, so the new document is set on the event thread.
		java.awt.EventQueue.invokeAndWait(() -> frame.setDocument(page));
		assertSame(page, frame.getDocument());
	}
}
