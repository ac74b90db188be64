/*
 * Checks layout by Render on pages shown in a window, through the AWT components each Text node is
 * laid out into and the line table each Text keeps. Covered are wrapping within the width, styles
 * from headings and inline markup, centring, preformatted text, list markers, rules and colours.
 * Also covered are floating images with text flowing beside and below them over a backdrop, empty
 * attribute values keeping defaults, and a word too wide for its table cell.
 */
package org.tortator.display.dom.xhtml;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Node;

/**
 * The layout rules, on pages shown by Render in a window.
 */
public class LayoutTest {
	private Shown shown;

	@After
	public void close() throws Exception {
		// A test that fails before creating its Shown leaves the field null.
		if (shown != null)
			shown.close();
	}

	/**
	 * Depth-first search that returns the first Text whose data contains the part, testing each
	 * child before its descendants; null if none does.
	 */
	static Text text(Node n, String part) {
		for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c instanceof Text && ((Text) c).getData().contains(part))
				return (Text) c;
			Text t = text(c, part);
			if (t != null)
				return t;
		}
		return null;
	}

	/**
	 * Reads a field declared by the object's own class through reflection, private ones included;
	 * getDeclaredField does not find a field of a superclass.
	 */
	static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * The first component the matching Text was laid out into.
	 */
	private Component piece(String part) {
		return (Component) text(shown.doc, part).texts.elementAt(0);
	}

	@Test
	public void textWrapsAndTakesItsStyles() throws Exception {
		shown = new Shown("text.xhtml", 300, 560);
		int w = shown.render.getWidth();
		Text para = text(shown.doc, "Plain text");
		// layoutinfo holds three ints per line, the first two of which are used below as start
		// offset and length, so a length over 3 of at least 2 means the paragraph wrapped.
		assertTrue(para.layoutinfo.length / 3 >= 2);
		for (Component c : shown.render.getComponents())
			assertTrue(c + " within " + w, c.getX() + c.getWidth() <= w);

		Font h1 = piece("Heading one").getFont();
		assertTrue(h1.isBold());
		assertEquals(24, h1.getSize());
		assertTrue(piece("bold").getFont().isBold());
		assertTrue(piece("italic").getFont().isItalic());
		assertTrue(text(shown.doc, "underlined").underline);
		assertEquals(Color.red, piece("big red").getForeground());
		assertEquals(17, piece("big red").getFont().getSize());
		assertTrue(piece("small").getFont().getSize() < 12);

		assertTrue(piece("line one").getY() < piece("line two").getY());
		Component centred = piece("centred");
		// Centred means equal margins within one pixel of rounding: with w 300 and a piece 100
		// wide, x must be 100 ± 1.
		assertEquals((w - centred.getWidth()) / 2, centred.getX(), 1);

		Text pre = text(shown.doc, "kept");
		// Preformatted text is marked literal and keeps its spaces, so its lines must contain the
		// double space and the leading indent unchanged.
		assertTrue(pre.literal);
		assertEquals("Monospaced", piece("kept").getFont().getName());
		StringBuilder lines = new StringBuilder();
		// Rebuilds each line from the start and length entries of layoutinfo.
		for (int i = 0; i < pre.layoutinfo.length / 3; i++)
			lines.append('[').append(new String(pre.getData().toCharArray(), pre.layoutinfo[3 * i], pre.layoutinfo[3 * i + 1])).append(']');
		assertTrue(lines.toString(), lines.indexOf("[pre  kept]") >= 0 && lines.indexOf("[   indented") >= 0);

		ListItem three = (ListItem) text(shown.doc, "three").getParentNode();
		ListItem four = (ListItem) text(shown.doc, "four").getParentNode();
		ListItem bullet = (ListItem) text(shown.doc, "first bullet").getParentNode();
		// Ordered items keep their marker in the char array field text, numbered in order; a
		// bullet item has none, and its text starts right of the item's own component.
		assertEquals("3.", new String((char[]) field(three, "text")));
		assertEquals("4.", new String((char[]) field(four, "text")));
		assertNull(field(bullet, "text"));
		assertTrue(piece("first bullet").getX() > bullet.getVis().getX());

		HRule hr = (HRule) shown.doc.getElementsByTagName("hr").item(0);
		// The rule spans the whole render width.
		assertEquals(w, hr.getVis().getWidth());

		assertEquals(new Color(0xff, 0xff, 0xcc), shown.render.getBackground());
		assertEquals(new Color(0, 0, 0x80), piece("Plain text").getForeground());
		assertEquals(new Color(0, 0x80, 0), piece("a link").getForeground());
	}

	@Test
	public void imagesFloatWithTheTextAroundThemOverTheBackground() throws Exception {
		shown = new Shown("images.xhtml", 300, 300);
		Image left = (Image) shown.byId("left"), right = (Image) shown.byId("right");
		// Images load after the page shows, so the test waits until both are loaded and the left
		// one is 40 pixels wide.
		Shown.waitFor(() -> left.img != null && right.img != null && left.getVis().getWidth() == 40);
		int w = shown.render.getWidth();
		// The left float sits at the top left and the right one against the right edge: with w 300
		// it starts at x 280.
		assertEquals(new java.awt.Rectangle(0, 0, 40, 30), left.getVis().getBounds());
		assertEquals(new java.awt.Rectangle(w - 20, 0, 20, 10), right.getVis().getBounds());
		assertEquals(2, right.border);
		assertNotNull(right.anchor);

		Shown.waitFor(() -> Shown.first(shown.render, Backdrop.Paper.class) != null);
		Component[] all = shown.render.getComponents();
		// The backdrop paper must be the last child, which AWT paints beneath the others, and it
		// must cover the whole render.
		Component paper = all[all.length - 1];
		assertTrue(paper instanceof Backdrop.Paper);
		assertEquals(shown.render.getSize(), paper.getSize());
		assertEquals(Color.white, piece("flows beside").getForeground());

		Text flow = text(shown.doc, "flows beside");
		// The flow must appear in both places: beside, above y 30 starting at x 40 and ending
		// before the right image; and below, past the left image's 30 pixel height, starting at x
		// 0.
		boolean beside = false, below = false;
		for (Object o : flow.texts) {
			Component c = (Component) o;
			beside |= c.getY() < 30 && c.getX() == 40 && c.getX() + c.getWidth() <= w - 20;
			below |= c.getY() >= 30 && c.getX() == 0;
		}
		assertTrue(beside);
		assertTrue(below);
	}

	@Test
	public void anEmptyListTypeOrFontSizeKeepsTheDefault() throws Exception {
		shown = new Shown(org.tortator.core.dom.DOMlet.create(("<html xmlns='http://www.w3.org/1999/xhtml'><body>"
			+ "<ol type=''><li>one</li></ol><font size=''>sized</font></body></html>").toCharArray(), "empty"), 200, 200);
		// An empty type keeps decimal numbering, and an empty size keeps the 12 point default.
		assertEquals("1.", new String((char[]) field(text(shown.doc, "one").getParentNode(), "text")));
		assertEquals(12, piece("sized").getFont().getSize());
	}

	@Test
	public void aWordWiderThanItsCellStaysOnTheCellsFirstLine() throws Exception {
		shown = new Shown(org.tortator.core.dom.DOMlet.create(("<html xmlns='http://www.w3.org/1999/xhtml'><body><table><tr>"
			+ "<td>ide/host0/bus0/target0/lun0/disc</td><td>9774Mb</td></tr></table></body></html>").toCharArray(), "wide"), 200, 200);
		Text wide = text(shown.doc, "ide/host0");
		// One line as long as the whole text: the word is not broken even though it is wider than
		// the cell.
		assertEquals(1, wide.layoutinfo.length / 3);
		assertEquals(wide.getData().length(), wide.layoutinfo[1]);
	}
}
