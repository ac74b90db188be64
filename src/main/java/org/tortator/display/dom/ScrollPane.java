package org.tortator.display.dom;

import java.awt.Dimension;
import java.awt.Insets;

/**
 * An element shown in a scrolling box of its own, with its children laid out inside. Without a
 * width it takes the width of the line; without a height, the rest of the height of a bounded
 * page, else the height of what it holds. Its arrows scroll a line of text.
 */
public class ScrollPane extends ViewElement {
	private static final int SCROLLBAR = 16;

	private Render page;
	private int w, h;

	protected void makeVis() {
		java.awt.ScrollPane sp = new java.awt.ScrollPane();
		sp.getVAdjustable().setUnitIncrement(sp.getFontMetrics(LayoutCursor.deffont).getHeight());
		page = new Render(this);
		sp.add(page);
		vis = sp;
	}

	public void layout(LayoutCursor c) {
		view = c.page;
		java.awt.ScrollPane sp = (java.awt.ScrollPane) getVis();
		if (c.isPhase1()) {
			c.attach(sp);
			w = getPreferredWidth(c.width);
			if (w < 0)
				w = c.width - c.leftindent;
			h = getPreferredHeight(c.height);
			if (h < 0 && c.height > 0)
				h = c.height - c.y;
			Insets in = sp.getInsets();
			int sb = Math.max(SCROLLBAR, sp.getVScrollbarWidth());
			Dimension d = page.layoutInside(w - in.left - in.right - sb, h < 0 ? 0 : h - in.top - in.bottom);
			if (h < 0)
				h = d.height + in.top + in.bottom;
		}
		c.newline(w);
		if (c.isPhase3()) {
			c.addVis(this);
			c.setLocation(sp);
			sp.setSize(w, h);
			sp.validate();
		}
		c.move(w, h);
	}

	/**
	 * Scrolls the inside so that x, y is at the top left.
	 */
	public void setPosition(int x, int y) {
		java.awt.ScrollPane sp = (java.awt.ScrollPane) getVis();
		sp.validate();
		sp.setScrollPosition(x, y);
	}

	public void resetPosition() {
		setPosition(0, 0);
	}
}
