package org.tortator.display.dom.xhtml;

import java.awt.Graphics;

/**
 * A small applet for AppletTest: it notes its parameter and that it started.
 */
public class TestApplet extends java.applet.Applet {
	String word;
	boolean started;

	public void init() {
		word = getParameter("word");
	}

	public void start() {
		started = true;
	}

	public void paint(Graphics g) {
		g.drawString(word, 5, 20);
	}
}
