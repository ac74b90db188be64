/*
 * Lays out a horizontal rule on a line of its own, breaking the line before and after, and in
 * phase 3 places a component of fixed height that draws a thin outlined bar.
 */
package org.tortator.display.dom.xhtml;

import java.awt.Component;
import java.awt.Graphics;

import kaffe.awt.AWT;

import org.w3c.dom.Node;
import org.tortator.display.dom.LayoutCursor;
import org.tortator.display.dom.ViewElement;

public class HRule extends ViewElement {
    private static final int RINDENT = 4;
    private static final int RHEIGHT = 8;

    static class Render extends Component {
	private final HRule owner;

	public void paint(Graphics g) {
	    // The bar is inset by RINDENT on both sides, so a 100-wide component gets drawRect(4, 3,
	    // 92, 2).
	    g.drawRect(RINDENT, 3, AWT.extension.getWidth(this) - 2 * RINDENT, 2);
	}

	Render(HRule rule) {
	    owner = rule;
	}
    }

    private int width;

    public void layout(LayoutCursor cursor) {
	cursor.newline();
	switch (cursor.phase) {
	case 1:
	    width = 1;
	    if (preferredWidth > width)
		width = preferredWidth;
	    break;
	case 2:
	    width = getPreferredWidth(cursor.width);
	    break;
	// Phase 3 uses the width left by the earlier phases, since the field keeps it between calls.
	case 3:
	    cursor.addVis(this);
	    cursor.setLocation(vis);
	    vis.setSize(width, RHEIGHT);
	}
	cursor.move(width, RHEIGHT);
	cursor.newline();
    }

    protected void makeVis() {
	vis = new Render(this);
    }

    public HRule() {
	setPreferredWidth(-100);
    }

    public Node cloneNode(boolean deep) {
	HRule node = (HRule) super.cloneNode(deep);
	node.width = width;
	return node;
    }
}
