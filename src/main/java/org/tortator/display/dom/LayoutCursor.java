package org.tortator.display.dom;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

/**
 * The pen that lays a page out: it flows items in lines over an area of a container and carries
 * the text state (font, colours, alignment, flags) that elements change around their children.
 * A layout runs three times over the same tree: phase 1 measures, phase 2 sizes, phase 3 places
 * the components. x runs from leftindent to the right edge width; xoff and yoff turn cursor
 * positions into positions in the container.
 */
public class LayoutCursor {
	public static Font deffont = new Font("SansSerif", Font.PLAIN, 12);

	public int x, y, xoff, yoff;
	public int width, height, leftindent, maxwidth;
	public int phase;
	public Font font;
	public FontMetrics fontmetrics;
	public Color fgclr, bgclr, anchorclr, activeclr;
	public ViewElement anchor;
	public String style;
	/** 1 left, 2 centre, 3 right */
	public int halign;
	/** 4 top, 5 bottom, else bottom; it holds for the current line */
	public int valign;
	public boolean underline, strike, literal, nobreaks;
	public int nobrx;
	public int listlevel;
	/** The container being filled. */
	public Component vis;

	Render page;
	private int lineh;
	/** Something stands on the current line. */
	private boolean filled;
	private boolean blank;
	private int baseX, baseY;
	private Vector line = new Vector();
	/** Floats still beside the text: {side 1 or 3, bottom, width} */
	private Vector floats = new Vector();
	private int floatBottom;
	private Placed placed;

	/**
	 * What phase 3 put into which containers, shared by a cursor and its sub-cursors.
	 */
	static class Placed {
		HashSet components = new HashSet();
		HashSet containers = new HashSet();
	}

	/**
	 * Starts a phase over a whole container.
	 */
	void start(Render page, Container c, int phase, int width, int height) {
		this.page = page;
		this.vis = c;
		this.phase = phase;
		this.width = width;
		this.height = height;
		x = y = xoff = yoff = baseX = baseY = leftindent = maxwidth = 0;
		setFont(deffont);
		fgclr = Color.black;
		bgclr = null;
		anchorclr = Color.blue;
		activeclr = Color.red;
		anchor = null;
		style = null;
		halign = 1;
		valign = 0;
		underline = strike = literal = nobreaks = false;
		nobrx = listlevel = 0;
		clearArea();
		placed = new Placed();
		placed.containers.add(c);
	}

	private void clearArea() {
		filled = false;
		lineh = 0;
		blank = true;
		line = new Vector();
		floats = new Vector();
		floatBottom = 0;
	}

	/**
	 * Becomes a cursor for the inside of owner, placed where parent stands: it keeps parent's text
	 * state and fills owner's container, or parent's when owner has none.
	 */
	public void set(LayoutCursor parent, ViewElement owner) {
		page = parent.page;
		phase = parent.phase;
		font = parent.font;
		fontmetrics = parent.fontmetrics;
		fgclr = parent.fgclr;
		bgclr = parent.bgclr;
		anchorclr = parent.anchorclr;
		activeclr = parent.activeclr;
		anchor = parent.anchor;
		style = parent.style;
		halign = parent.halign;
		underline = parent.underline;
		strike = parent.strike;
		literal = parent.literal;
		nobreaks = parent.nobreaks;
		listlevel = parent.listlevel;
		placed = parent.placed;
		Component own = owner.getVis();
		if (own instanceof Container) {
			vis = own;
			baseX = -parent.x;
			baseY = -parent.y;
			if (phase == 3)
				placed.containers.add(own);
		} else {
			vis = parent.vis;
			baseX = parent.xoff;
			baseY = parent.yoff;
		}
		setArea(parent.x, parent.y, parent.width - parent.x, parent.height > 0 ? parent.height - parent.y : 0);
	}

	/**
	 * Starts an empty area at x, y of the parent's coordinates, w wide and h high (0: as high as
	 * it needs).
	 */
	public void setArea(int x, int y, int w, int h) {
		xoff = baseX + x;
		yoff = baseY + y;
		this.x = this.y = leftindent = maxwidth = 0;
		width = w;
		height = h;
		valign = 0;
		clearArea();
	}

	/**
	 * Ends the last line; gives the height of what was laid out, floats included.
	 */
	public int finish() {
		newline();
		return Math.max(y, floatBottom);
	}

	public boolean isPhase1() {
		return phase == 1;
	}

	public boolean isPhase2() {
		return phase == 2;
	}

	public boolean isPhase3() {
		return phase == 3;
	}

	public void setFont(Font f) {
		font = f;
		fontmetrics = vis.getFontMetrics(f);
	}

	public void setFont(String name, int style, int size) {
		setFont(new Font(name, style, size));
	}

	/**
	 * Advances along the line by w; the line is at least h high.
	 */
	public void move(int w, int h) {
		x += w;
		if (h > lineh)
			lineh = h;
		if (w > 0) {
			blank = false;
			filled = true;
		}
		if (x > maxwidth)
			maxwidth = x;
		if (nobreaks)
			nobrx = x;
	}

	/**
	 * Ends the line, if anything stands on it.
	 */
	public void newline() {
		endLine();
		if (filled)
			y += lineh;
		filled = false;
		lineh = 0;
		valign = 0;
		dropFloats();
		x = leftindent;
	}

	/**
	 * Ends the line if an item w wide no longer fits on it.
	 */
	public void newline(int w) {
		if (x > leftindent && x + w > width)
			newline();
	}

	/**
	 * Ends the line and leaves one empty line, unless one was just left.
	 */
	public void blankline() {
		newline();
		if (!blank) {
			y += fontmetrics.getHeight();
			blank = true;
			dropFloats();
			x = leftindent;
		}
	}

	/**
	 * Aligns what phase 3 put on the line: across by halign, and down to the line's foot unless
	 * the line is top aligned.
	 */
	private void endLine() {
		if (line.isEmpty())
			return;
		int dx = halign == 2 ? (width - x) / 2 : halign == 3 ? width - x : 0;
		if (dx < 0)
			dx = 0;
		for (int i = 0; i < line.size(); i++) {
			Component c = (Component) line.elementAt(i);
			int dy = valign == 4 ? 0 : lineh - c.getHeight();
			if (dy < 0)
				dy = 0;
			if (dx != 0 || dy != 0)
				c.setLocation(c.getX() + dx, c.getY() + dy);
		}
		line.removeAllElements();
	}

	private void dropFloats() {
		for (int i = floats.size() - 1; i >= 0; i--) {
			int[] f = (int[]) floats.elementAt(i);
			if (f[1] <= y) {
				floats.removeElementAt(i);
				if (f[0] == 3)
					width += f[2];
				else
					leftindent -= f[2];
			}
		}
	}

	/**
	 * Puts an element at the left (align 1) or right (3) edge; the lines beside it flow around
	 * it until they pass its foot.
	 */
	public void flow(ViewElement e, int align, int minw, int w, int h) {
		int px;
		if (align == 3) {
			newline(w);
			px = width - w;
			width -= w;
		} else {
			if (x > leftindent)
				newline();
			px = leftindent;
			leftindent += w;
			x += w;
		}
		floats.addElement(new int[] { align == 3 ? 3 : 1, y + h, w });
		floatBottom = Math.max(floatBottom, y + h);
		if (px + w > maxwidth)
			maxwidth = px + w;
		if (phase == 3 && e.vis != null) {
			line.removeElement(e.vis);
			e.vis.setLocation(px + xoff, y + yoff);
		}
	}

	/**
	 * Moves below the floats at the left (1), right (3) or both edges (2); 0 does nothing.
	 */
	public void flushfloats(int clearmode) {
		if (clearmode == 0)
			return;
		for (int i = 0; i < floats.size(); i++) {
			int[] f = (int[]) floats.elementAt(i);
			if (clearmode == 2 || clearmode == f[0])
				y = Math.max(y, f[1]);
		}
		dropFloats();
		x = leftindent;
	}

	/**
	 * In phase 3, puts a component into the container, on the current line.
	 */
	public void addVis(Component c) {
		if (c == null || phase != 3)
			return;
		attach(c);
		placed.components.add(c);
		line.addElement(c);
	}

	/**
	 * In phase 3, puts an element's component into the container; a component that answers the
	 * pen passes its mouse events to the element.
	 */
	public void addVis(ViewElement e) {
		Component c = e.getVis();
		if (c != null && (e.flags & 0x10) != 0)
			e.listen();
		addVis(c);
	}

	/**
	 * Puts a component into the container ahead of phase 3, so that it can measure itself.
	 */
	void attach(Component c) {
		if (c.getParent() != vis) {
			((Container) vis).add(c);
			if (!c.isLightweight() && page != null)
				page.markFresh();
		}
	}

	/**
	 * Takes away what an earlier layout put into the containers and this one did not.
	 */
	void removeUnplaced() {
		for (Iterator it = placed.containers.iterator(); it.hasNext();) {
			Container c = (Container) it.next();
			Component[] all = c.getComponents();
			for (int i = 0; i < all.length; i++)
				if (!placed.components.contains(all[i]))
					c.remove(all[i]);
		}
	}

	/**
	 * Places a component at the cursor.
	 */
	public void setLocation(Component c) {
		c.setLocation(x + xoff, y + yoff);
	}
}
