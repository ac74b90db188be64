/*
 * Shows the deck.wml resource and checks that its WML select becomes a visible AWT list that holds
 * its two options and is as wide as the render area.
 */
package org.tortator.display.dom.xhtml;

import static org.junit.Assert.*;

import java.awt.List;

import org.junit.Test;

public class WmlTest {
	@Test
	public void aDeckShowsTheOptionsOfItsSelect() throws Exception {
		Shown shown = new Shown("deck.wml", 300, 200);
		try {
			Object s = shown.byId("s");
			assertTrue(s instanceof org.tortator.display.dom.wml.Select);
			List list = (List) ((org.tortator.display.dom.wml.Select) s).getVis();
			assertArrayEquals(new String[] { "Alpha", "Beta" }, list.getItems());
			assertTrue(list.isShowing());
			assertEquals(shown.render.getWidth(), list.getWidth());
		} finally {
			shown.close();
		}
	}
}
