package org.tortator.display.dom.xhtml;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

import org.w3c.dom.Node;
import org.tortator.core.dom.SingleNodeList;
import org.tortator.display.dom.LayoutCursor;
import org.tortator.display.dom.ViewElement;

/**
The typical adorned text element such as a link, representation of html 'a'.
*/
public class Anchor extends ViewElement {
	final static Cursor anchorCursor = new Cursor(Cursor.HAND_CURSOR);
	private SingleNodeList anchor;

	/**
	Vertical position of the anchor, recorded during phase 3 of the layout.
	*/
	public int refPosY;

	/**
	Keep the current colour and anchor, record position and link in phase 3,
	then lay out the children in the anchor colour.

	@param	cursor	layout cursor
	*/
	public void layout(LayoutCursor cursor) {
		Color fgclr = cursor.fgclr;
		Anchor a = (Anchor)cursor.anchor;

		if(cursor.isPhase3()) {
			refPosY = cursor.y;
			anchor = new SingleNodeList(getOwnerDocument().createTextNode(getAttribute("href")));
		}

		cursor.anchor = this;
		cursor.fgclr  = cursor.anchorclr;
		layoutChildren(cursor);
		cursor.fgclr  = fgclr;
		cursor.anchor = a;
	}

	/**
	Invokes this link's action.

	@param	e	mouse event
	*/
	public void mouseClicked(MouseEvent e) {
		invoke("href");
	}

	/**
	Specially handle the clone operation in order to copy the hyper-link.
	*/
	public Node cloneNode(boolean deep) {
		Anchor a = (Anchor)super.cloneNode(deep);
		if(anchor != null)
			a.anchor = new SingleNodeList(anchor.item(0));
		return a;
	}
}
