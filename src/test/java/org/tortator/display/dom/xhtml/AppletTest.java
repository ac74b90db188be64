/*
 * Checks the XHTML elements that host other code. An applet element in a shown page must create,
 * configure, start and size its applet. embed and object elements must each build a plugin player
 * element for their type as their first child.
 */
package org.tortator.display.dom.xhtml;

import static org.junit.Assert.*;

import org.junit.Test;

public class AppletTest {
	@Test
	public void anAppletElementRunsItsApplet() throws Exception {
		Shown shown = new Shown("applet.xhtml", 300, 200);
		try {
			Applet element = (Applet) shown.byId("ap");
			// The applet may not be created or started yet when the page first shows, so the test
			// polls for both before asserting.
			Shown.waitFor(() -> element.applet != null && ((TestApplet) element.applet).started);
			TestApplet applet = (TestApplet) element.applet;
			assertTrue(applet.started);
			assertEquals("hello", applet.word);
			assertTrue(applet.isShowing());
			assertEquals(new java.awt.Dimension(80, 40), applet.getSize());
		} finally {
			shown.close();
		}
	}

	@Test
	public void anEmbedMakesItsPlayerElement() throws Exception {
		org.tortator.core.dom.XDocument doc = org.tortator.core.dom.DOMlet.create(
			"<html xmlns='http://www.w3.org/1999/xhtml'><embed id='e' type='video/mpeg' src='clip.mpg'/></html>".toCharArray(), "");
		Embed embed = (Embed) doc.getElementById("e");
		org.tortator.display.dom.ViewElement player = embed.getPlugin();
		assertSame(player, embed.getFirstChild());
		assertEquals("org.tortator.display.dom.plugin.PPlayer", player.getClass().getName());
		// The player element takes the embed's media type as its node name.
		assertEquals("video/mpeg", player.getNodeName());
		assertEquals("clip.mpg", player.getAttribute("src"));
		assertTrue(player.getVis() instanceof org.tortator.display.dom.plugin.PluginPlayer);
	}

	@Test
	public void anObjectMakesOnePlayerOfItsType() throws Exception {
		org.tortator.core.dom.XDocument doc = org.tortator.core.dom.DOMlet.create(
			"<html xmlns='http://www.w3.org/1999/xhtml'><object id='e' type='video/mpeg' data='clip.mpg'/></html>".toCharArray(), "");
		Embed embed = (Embed) doc.getElementById("e");
		assertEquals("video/mpeg", embed.getPlugin().getNodeName());
		// Setting type to the value it already has must not add a second player: the child count
		// stays 1 and the first child is still the plugin.
		embed.setAttributeNS(null, "type", "video/mpeg");
		assertEquals(1, embed.getChildNodes().getLength());
		assertSame(embed.getPlugin(), embed.getFirstChild());
	}
}
