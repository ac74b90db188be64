package org.tortator.display.dom;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Panel;

import org.w3c.dom.Element;
import org.tortator.core.dom.XDocument;

/**
 * The view of a document: the container that its page is laid out and painted in. A view made
 * by a ScrollPane lays out that element's children instead, and leaves its layout to the view
 * that holds the ScrollPane.
 */
public class Render extends Panel {
	private XDocument document;
	/** The ScrollPane whose inside this is, or null. */
	final ViewElement owner;
	private final LayoutCursor cursor = new LayoutCursor();
	private Dimension content = new Dimension();
	private boolean pending;
	private boolean fresh;

	public Render() {
		this(null);
	}

	Render(ViewElement owner) {
		this.owner = owner;
		setLayout(null);
		setFont(LayoutCursor.deffont);
		setBackground(Color.white);
	}

	public void setDocument(XDocument doc) {
		if (document != null && document != doc) {
			Element root = document.getDocumentElement();
			if (root instanceof Viewable)
				((Viewable) root).unlayout();
		}
		document = doc;
		redraw(true);
	}

	public XDocument getDocument() {
		return document;
	}

	void markFresh() {
		fresh = true;
		if (owner != null && owner.view != null)
			owner.view.markFresh();
	}

	/**
	 * Runs the given phases over the whole page, width wide and height high (0 when it may grow).
	 */
	void layout(int width, int height, int phases) {
		int h = 0;
		for (int p = 1; p <= phases; p++) {
			cursor.start(this, this, p, width, height);
			if (owner != null)
				owner.layoutChildren(cursor);
			else if (document != null && document.getDocumentElement() instanceof Viewable)
				((Viewable) document.getDocumentElement()).layout(cursor);
			h = cursor.finish();
			if (p == 3)
				cursor.removeUnplaced();
		}
		content = new Dimension(cursor.maxwidth, h);
	}

	/**
	 * Lays the page out at the view's size; again when that gave components their first peers,
	 * since only then do they know their sizes.
	 */
	void layoutNow() {
		if (owner != null) {
			owner.redrawNow(true);
			return;
		}
		if (getWidth() <= 0)
			return;
		fresh = false;
		layout(getWidth(), getHeight(), 3);
		if (fresh)
			layout(getWidth(), getHeight(), 3);
		Component[] placed = getComponents();
		for (int i = 0; i < placed.length; i++)
			placed[i].validate();
		repaint();
	}

	public void doLayout() {
		if (owner == null)
			layoutNow();
	}

	void redraw(boolean relayout) {
		if (!relayout) {
			repaint();
			return;
		}
		if (owner != null) {
			owner.redraw(true);
			return;
		}
		synchronized (this) {
			if (pending)
				return;
			pending = true;
		}
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				pending = false;
				layoutNow();
			}
		});
	}

	void redrawNow(boolean relayout) {
		Runnable r = new Runnable() {
			public void run() {
				if (relayout)
					layoutNow();
				else
					repaint();
			}
		};
		if (EventQueue.isDispatchThread())
			r.run();
		else {
			try {
				EventQueue.invokeAndWait(r);
			} catch (Exception e) {
				throw new IllegalStateException(e.toString());
			}
		}
	}

	/**
	 * The size the page needs when laid out at most max.width wide, within max.
	 */
	public Dimension getPreferredSize(Dimension max, boolean exact) {
		layout(max.width, 0, 2);
		return new Dimension(Math.min(content.width, max.width), Math.min(content.height, max.height));
	}

	/**
	 * The size of the laid out page: the inside of a ScrollPane is as big as its content; a view
	 * is as high as its page at its width (or its container's, before it has one).
	 */
	public Dimension preferredSize() {
		if (owner != null)
			return new Dimension(content);
		int width = getWidth() > 0 ? getWidth() : getParent() != null ? getParent().getWidth() : 0;
		if (width > 0)
			return getPreferredSize(new Dimension(width, Integer.MAX_VALUE), false);
		return super.preferredSize();
	}

	/**
	 * Lays out an inside at the given size; gives the size of what it holds.
	 */
	Dimension layoutInside(int width, int height) {
		layout(width, height, 3);
		invalidate();
		repaint();
		return content;
	}
}
