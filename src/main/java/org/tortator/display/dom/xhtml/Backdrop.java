package org.tortator.display.dom.xhtml;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;

import org.tortator.display.dom.ImageFactory;
import org.tortator.display.dom.ImageHolder;
import org.tortator.display.dom.LayoutCursor;
import org.tortator.display.dom.ViewElement;

/**
 * The root of a page (html): it paints the background that the body asks for, a colour or an
 * image repeated over the page, behind everything else.
 */
public class Backdrop extends ViewElement implements ImageHolder {
	private Color color;
	private String url;
	private java.awt.Image image;

	static class Paper extends Component {
		private final Backdrop owner;

		Paper(Backdrop owner) {
			this.owner = owner;
		}

		public void paint(Graphics g) {
			java.awt.Image img = owner.image;
			if (img == null)
				return;
			int w = img.getWidth(null), h = img.getHeight(null);
			if (w <= 0 || h <= 0)
				return;
			for (int y = 0; y < getHeight(); y += h)
				for (int x = 0; x < getWidth(); x += w)
					g.drawImage(img, x, y, null);
		}
	}

	protected void makeVis() {
		vis = new Paper(this);
	}

	public void setBackground(Color color) {
		this.color = color;
	}

	public void setBackground(String url) {
		if (url != null && !url.equals(this.url)) {
			this.url = url;
			image = null;
			ImageFactory.getImage(url, this);
		}
	}

	public void imageDeliver(String url, java.awt.Image image) {
		if (url.equals(this.url)) {
			this.image = image;
			// the paper joins the page when it is laid out
			redraw(true);
		}
	}

	public void layout(LayoutCursor cursor) {
		layoutChildren(cursor);
		if (cursor.isPhase3()) {
			Container page = (Container) cursor.vis;
			// A page without a colour leaves none behind from the page shown before it.
			page.setBackground(color != null ? color : Color.white);
			if (image != null) {
				cursor.addVis(this);
				page.setComponentZOrder(vis, page.getComponentCount() - 1);
				vis.setBounds(cursor.xoff, cursor.yoff, Math.max(cursor.width, page.getWidth()),
					Math.max(cursor.y, page.getHeight()));
			}
		}
	}
}
