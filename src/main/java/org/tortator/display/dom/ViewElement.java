package org.tortator.display.dom;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;

import com.fenbetro.awt.theme.StyleComponentDeco;
import com.fenbetro.awt.theme.Theme;

import kaffe.awt.AWT;

import org.w3c.dom.Node;
import org.tortator.core.dom.Callback;
import org.tortator.core.dom.Loadable;
import org.tortator.core.dom.XDocument;
import org.tortator.core.dom.XElement;
import org.tortator.core.dom.XNode;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;
import org.tortator.core.xpath.XPathParser;

/**
 * An element that the layout places. It may own one AWT component, its vis, which subclasses
 * make in makeVis; without one it lays out its children. A component that answers the pen
 * (flags bit 0x10) passes its mouse events here.
 */
public class ViewElement extends XElement implements Viewable, MouseListener, Loadable {
	protected Component vis;
	public int flags;
	protected String style;
	/** Pixels; a negative value is a percentage of the room there is; 0 is unset. */
	protected int preferredWidth;
	protected int preferredHeight;
	/** What the element is bound to: its xoe:xpath. */
	protected XPath dataXPath;

	/** The view this element was last laid out in. */
	Render view;
	private Component listened;

	protected void makeVis() {
	}

	public Component getVis() {
		if (vis == null)
			makeVis();
		return vis;
	}

	/**
	 * Places the component inline at its preferred size, or lays out the children when there is
	 * none.
	 */
	public void layout(LayoutCursor c) {
		view = c.page;
		Component v = getVis();
		if (v == null) {
			layoutChildren(c);
			return;
		}
		if (c.isPhase1())
			c.attach(v);
		Dimension d = v.getPreferredSize();
		int w = getPreferredWidth(c.width);
		int h = getPreferredHeight(c.height);
		if (w < 0)
			w = d.width;
		if (h < 0)
			h = d.height;
		c.newline(w);
		if (c.isPhase3()) {
			c.addVis(this);
			c.setLocation(v);
			v.setSize(w, h);
		}
		c.move(w, h);
	}

	protected void layoutChildren(LayoutCursor c) {
		if (c.page == null || c.page.owner != this)
			view = c.page;
		for (Node n = getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Viewable)
				((Viewable) n).layout(c);
	}

	public void unlayout() {
		for (Node n = getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Viewable)
				((Viewable) n).unlayout();
		if (vis != null && vis.getParent() != null)
			vis.getParent().remove(vis);
	}

	void listen() {
		if (listened != vis) {
			vis.addMouseListener(this);
			listened = vis;
		}
	}

	/**
	 * The view that shows this element: its own, an ancestor's, or that of the frame holding its
	 * document.
	 */
	Render findView() {
		for (Node n = this; n != null;) {
			if (n instanceof ViewElement && ((ViewElement) n).view != null)
				return ((ViewElement) n).view;
			n = n instanceof XDocument ? ((XDocument) n).getDocumentHolder() : n.getParentNode();
		}
		return null;
	}

	/**
	 * Asks the view to lay the page out again (true) or to paint it again (false), soon.
	 */
	public void redraw(boolean relayout) {
		if (!relayout && vis != null && vis.getParent() != null) {
			vis.repaint();
			return;
		}
		Render r = findView();
		if (r != null)
			r.redraw(relayout);
	}

	/**
	 * As redraw, done before it returns.
	 */
	public void redrawNow(boolean relayout) {
		Render r = findView();
		if (r != null)
			r.redrawNow(relayout);
	}

	public Node insertBefore(Node newChild, Node refChild) {
		Node n = super.insertBefore(newChild, refChild);
		redraw(true);
		return n;
	}

	public Node removeChild(Node oldChild) {
		Node n = super.removeChild(oldChild);
		redraw(true);
		return n;
	}

	public Node cloneNode(boolean deep) {
		ViewElement copy = (ViewElement) super.cloneNode(deep);
		copy.vis = null;
		copy.view = null;
		copy.listened = null;
		return copy;
	}

	public void setAttributeNS(String ns, String qname, String value) {
		String name = getLocalName(qname);
		if (XPath.XOE_NS.equals(ns) && "xpath".equals(name))
			dataXPath = value == null ? null : XPathParser.singleton.parse(value);
		else if (ns == null || ns.length() == 0) {
			if ("width".equalsIgnoreCase(name))
				preferredWidth = size(value);
			else if ("height".equalsIgnoreCase(name))
				preferredHeight = size(value);
		}
		super.setAttributeNS(ns, qname, value);
	}

	/**
	 * "120" or "120px" gives 120, "50%" gives -50; anything else is unset.
	 */
	private static int size(String value) {
		if (value == null)
			return 0;
		value = value.trim();
		boolean percent = value.endsWith("%");
		if (percent)
			value = value.substring(0, value.length() - 1);
		else if (value.endsWith("px"))
			value = value.substring(0, value.length() - 2);
		try {
			int n = Integer.parseInt(value.trim());
			return percent ? -n : n;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public void setPreferredWidth(int w) {
		preferredWidth = w;
	}

	public void setPreferredHeight(int h) {
		preferredHeight = h;
	}

	/**
	 * The width asked for, in pixels of avail for a percentage; negative when unset, or when a
	 * percentage has no room to take it from.
	 */
	public int getPreferredWidth(int avail) {
		return preferred(preferredWidth, avail);
	}

	public int getPreferredHeight(int avail) {
		return preferred(preferredHeight, avail);
	}

	private static int preferred(int value, int avail) {
		if (value == 0 || value < 0 && avail <= 0)
			return -1;
		return value > 0 ? value : avail * -value / 100;
	}

	/**
	 * A URL relative to the document's base, as a string; null when it makes no URL.
	 */
	public String getURLString(String rel) {
		URL url = getURL(rel);
		return url == null ? null : url.toString();
	}

	public URL getURL(String rel) {
		if (rel == null)
			return null;
		XDocument doc = (XDocument) getOwnerDocument();
		URL base = doc == null ? null : doc.getBaseURL();
		try {
			return base == null ? new URL(rel) : new URL(base, rel);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public java.awt.Image lookupIcon(String name) {
		URL url = getURL(name);
		return url == null ? null : Toolkit.getDefaultToolkit().getImage(url);
	}

	/**
	 * Runs what the attribute names: see invoke(String, String).
	 */
	public void invoke(String name) {
		invoke(name, getAttribute(name));
	}

	/**
	 * Passes value to the callback that this element, an ancestor, the document or the frame
	 * holding it sets for name. Without one, a "#name" link scrolls the frame to that anchor.
	 */
	public void invoke(String name, String value) {
		Callback cb = getCallback(name);
		if (cb != null) {
			Thread.invoke(cb, this, value);
			return;
		}
		XDocument doc = (XDocument) getOwnerDocument();
		XNode holder = doc == null ? null : doc.getDocumentHolder();
		if (value != null && value.startsWith("#") && holder instanceof DocumentViewer) {
			URL url = getURL(value);
			if (url != null)
				((DocumentViewer) holder).setDocument(doc, url);
		}
	}

	public XPath getXPath() {
		return dataXPath;
	}

	public void onLoad(XPathContext context, Node contextNode) {
	}

	public void start() {
	}

	public void stop() {
	}

	protected StyleComponentDeco getDeco() {
		return vis == null ? null : ((Theme) AWT.getTheme()).getDecoWithStyle(vis, style, null);
	}

	public void mouseClicked(MouseEvent e) {
		if (getAttribute("onclick") != null)
			invoke("onclick");
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}
}
