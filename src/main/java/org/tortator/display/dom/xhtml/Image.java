/*
 * Shows an image, or its bracketed alt text while there is no image, as a box sized from the image
 * or text, scaled to any preferred width or height and padded by hspace and vspace. Layout asks
 * ImageFactory for the image and places the box, and imageDeliver stores the image it is given and
 * redraws. Clicks go to the enclosing anchor, to a server map with the click point, to a client
 * map through ImageMap, or to onclick.
 */
package org.tortator.display.dom.xhtml;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;

import kaffe.awt.AWT;

import org.w3c.dom.Node;
import org.tortator.core.dom.XDocument;
import org.tortator.core.util.Logger;
import org.tortator.display.dom.FloatViewElement;
import org.tortator.display.dom.ImageFactory;
import org.tortator.display.dom.ImageHolder;
import org.tortator.display.dom.LayoutCursor;
import org.tortator.display.dom.ViewElement;

public class Image extends FloatViewElement implements ImageHolder {
    static class Render extends Component {
	private final Image owner;

	/**
	 * Paints the background only where the image won't cover it, draws the image scaled into the
	 * box less the spacing, or else the alt text at its baseline, and frames a linked image only
	 * when border is positive and the colour's alpha byte is nonzero.
	 */
	public void paint(Graphics g) {
	    int cwidth = owner.width;
	    int cheight = owner.height;
	    if (owner.img == null || owner.hspace > 0 || owner.vspace > 0)
		AWT.extension.paintBackground(this, g);
	    if (owner.img != null)
		g.drawImage(owner.img, owner.hspace, owner.vspace,
			    cwidth - 2 * owner.hspace, cheight - 2 * owner.vspace,
			    null);
	    else if (owner.alt != null)
		g.drawString(owner.alt, owner.hspace,
			     owner.vspace + owner.baseline);
	    if (owner.anchor != null && owner.border > 0
		&& (g.getColor().hashCode() & -16777216) != 0)
		g.drawRect(owner.hspace, owner.vspace,
			   cwidth - 2 * owner.hspace - 1,
			   cheight - 2 * owner.vspace - 1);
	}

	Render(Image image) {
	    owner = image;
	}
    }

    String url;
    int width;
    int height;
    int border = 1;
    int align = 0;
    String alt;
    Anchor anchor;
    int hspace = 0;
    int vspace = 0;
    int baseline = 0;
    String clientImageMap;
    boolean serverImageMap = false;
    Color alink;
    java.awt.Image img;
    int version;

    public void layout(LayoutCursor cursor) {
	width = height = 0;
	int v = ((XDocument) getOwnerDocument()).version;
	// A changed document version in phase 1 flushes the cached image data.
	if (img != null && cursor.isPhase1() && version != v)
	    img.flush();
	version = v;
	if (img == null) {
	    if (url != null) {
		String urlString = getURLString(url);
		if (urlString != null)
		    ImageFactory.getImage(urlString, this);
	    }
	}
	if (img != null) {
	    // AWT reports -1 while a dimension is still unknown, so it counts as 0.
	    width = img.getWidth(null);
	    if (width < 0)
		width = 0;
	    height = img.getHeight(null);
	    if (height < 0)
		height = 0;
	} else if (alt != null) {
	    FontMetrics fm = cursor.fontmetrics;
	    width = fm.stringWidth(alt);
	    height = fm.getHeight();
	    baseline = height - fm.getDescent();
	}
	int pw = getPreferredWidth(cursor.width);
	int ph = getPreferredHeight(cursor.height);
	// A negative preferred value counts as unset; with only one side set, the other keeps the
	// aspect ratio, e.g. a 200x100 image with preferred width 50 becomes 50x25.
	if (pw >= 0 && ph >= 0) {
	    width = pw;
	    height = ph;
	} else if (pw >= 0 && width > 0) {
	    height = height * pw / width;
	    width = pw;
	} else if (ph >= 0 && height > 0) {
	    width = width * ph / height;
	    height = ph;
	}
	width = width + 2 * hspace;
	height = height + 2 * vspace;
	if (cursor.isPhase3()) {
	    // Links, client maps and onclick make the image clickable: flag 0x10, the anchor cursor,
	    // and the anchor kept for clicks.
	    if (cursor.anchor != null || clientImageMap != null || getAttribute("onclick") != null) {
		flags |= 0x10;
		anchor = (Anchor) cursor.anchor;
		getVis().setCursor(Anchor.anchorCursor);
	    }
	    alink = cursor.activeclr;
	    cursor.addVis(this);
	    vis.setFont(cursor.font);
	    vis.setSize(width, height);
	    vis.setForeground(cursor.fgclr);
	}
	// Aligns 1 and 3 float through the cursor; 4 and 5 set the cursor's vertical alignment and
	// fall through to inline placement.
	switch (align) {
	case 1:
	case 3:
	    cursor.flow(this, align, width, width, height);
	    break;
	case 4:
	case 5:
	    cursor.valign = align;
	default:
	    cursor.newline(width);
	    if (cursor.isPhase3())
		cursor.setLocation(vis);
	    cursor.move(width, height);
	}
    }

    protected void makeVis() {
	super.vis = new Render(this);
    }

    /**
     * Repaints at once in the active link colour as feedback for the press.
     */
    public void mousePressed(MouseEvent evt) {
	Graphics g = vis.getGraphics();
	g.setColor(alink);
	vis.paint(g);
	g.dispose();
    }

    /**
     * A server map appends the click point, so a click at (10, 20) on href "page" gives
     * "page?10,20".
     */
    public void mouseClicked(MouseEvent evt) {
	if (anchor != null) {
	    if (!serverImageMap)
		anchor.mouseClicked(evt);
	    else
		invoke("href", anchor.getAttribute("href")
			       + "?" + evt.getX() + "," + evt.getY());
	} else if (clientImageMap != null) {
	    // A NoClassDefFoundError is swallowed so that a failed lookup does nothing.
	    try {
		String href = ImageMap.getAnchor(getOwnerDocument(),
						 clientImageMap, evt.getX(),
						 evt.getY());
		if (href != null)
		    invoke("href", href);
	    } catch (NoClassDefFoundError ncde) {
		/* EMPTY */
	    }
	} else
	    invoke("onclick");
    }

    /**
     * A non-empty alt is stored as "[alt]"; numbers that fail to parse are logged and leave the
     * old value.
     */
    public void setAttributeNS(String uri, String qname, String value) {
	String name = ViewElement.getLocalName(qname);
	if (name.equalsIgnoreCase("src") || name.equalsIgnoreCase("data")) {
	    url = value;
	    // Once a component exists, a new source is requested at once rather than at the next
	    // layout.
	    if (vis != null)
		ImageFactory.getImage(getURLString(url), this);
	} else if (name.equalsIgnoreCase("alt") && value.length() > 0)
	    alt = "[" + value + "]";
	else if (name.equalsIgnoreCase("align"))
	    align = Emphasis.getAlign(value, align);
	else if (name.equalsIgnoreCase("border")) {
	    try {
		border = Integer.parseInt(value, 10);
	    } catch (NumberFormatException e) {
		Logger.log(this, e);
	    }
	} else if (name.equalsIgnoreCase("hspace")) {
	    try {
		hspace = Integer.parseInt(value, 10);
	    } catch (NumberFormatException e) {
		Logger.log(this, e);
	    }
	} else if (name.equalsIgnoreCase("vspace")) {
	    try {
		vspace = Integer.parseInt(value, 10);
	    } catch (NumberFormatException e) {
		Logger.log(this, e);
	    }
	} else if (name.equalsIgnoreCase("usemap"))
	    clientImageMap = value;
	else if (name.equalsIgnoreCase("ismap"))
	    serverImageMap = true;
	super.setAttributeNS(uri, name, value);
    }

    public Node cloneNode(boolean deep) {
	Image node = (Image) super.cloneNode(deep);
	node.url = url;
	node.alt = alt;
	node.img = img;
	// The anchor is not shared; phase 3 of layout sets it again.
	node.anchor = null;
	node.width = width;
	node.height = height;
	node.border = border;
	node.align = align;
	node.hspace = hspace;
	node.vspace = vspace;
	node.clientImageMap = clientImageMap;
	node.version = version;
	return node;
    }

    public java.awt.Image getImage() {
	return img;
    }

    public void imageDeliver(String link, java.awt.Image image) {
	// Once checkImage reports FRAMEBITS, a complete frame of a multi-frame image, an observer
	// redraws on every later update.
	if (vis != null && image != null
	    && (ImageObserver.FRAMEBITS & vis.checkImage(image, null)) != 0)
	    vis.checkImage(image, new java.awt.image.ImageObserver() {
		public boolean imageUpdate(java.awt.Image img, int flags,
					   int x, int y, int w, int h) {
		    redraw(false);
		    return true;
		}
	    });
	if (img != image) {
	    img = image;
	    // redraw(true) is chosen when the new image's size plus spacing differs from the laid-out
	    // box or the box is no larger than its spacing; otherwise redraw(false).
	    if (!(img != null
		  && (width <= 2 * hspace
		      || height <= 2 * vspace
		      || img.getWidth(null) + 2 * hspace != width
		      || img.getHeight(null) + 2 * vspace != height)))
		redraw(false);
	    else
		redraw(true);
	}
    }
}
