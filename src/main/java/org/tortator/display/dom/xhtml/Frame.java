/*
 * Shows a separately loaded document inside a scrolling pane, in place of the frame's own
 * children. The loaded document, held in redir, is fetched from src on the first layout or swapped
 * in by setDocument, registered with this frame as its holder, and laid out instead of the child
 * nodes. setDocument also records a URL and scrolls to the anchor named by its fragment, or back
 * to the start.
 */
package org.tortator.display.dom.xhtml;

import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.dom.XDocument;
import org.tortator.core.util.Logger;
import org.tortator.core.util.XMLWriter;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.display.dom.LayoutCursor;
import org.tortator.display.dom.ScrollPane;
import org.tortator.display.dom.ViewElement;
import org.tortator.display.dom.Viewable;

public class Frame extends ScrollPane implements DocumentViewer {

	private XDocument redir;
	private URL url;

	/**
	 * Layout before rendering.
	 */
	public void layout(LayoutCursor cursor) {
		// src is fetched until it gives a document whose root is a ViewElement (as setDocument
		// demands; another leaves the frame empty); that document stays until setDocument replaces
		// it. This frame holds it, so its callbacks reach this frame's document.
		if (redir == null) {
			String src = getAttribute("src");
			if (src != null) {
				redir = DocumentCache.fetchDocument(getURL(src));
				if (redir != null && redir.getDocumentElement() instanceof ViewElement) {
					redir.setDocumentHolder(this);
				} else {
					redir = null;
				}
			}
		}
		if (redir != null) {
			redir.clearModified();
			// Before each layout, the loaded document is marked unmodified and takes the
			// containing document's version.
			redir.version = ((XDocument) getOwnerDocument()).version;
		}
		super.layout(cursor);
	}

	/**
	 * A frame with only a src still reports children, since its content comes from the loaded
	 * document.
	 */
	public boolean hasChildNodes() {
		return redir != null || super.hasChildNodes();
	}

	/**
	 * Lays out the loaded root and its following siblings, or the frame's own children when
	 * nothing is loaded; nodes that are not Viewable are skipped.
	 */
	protected void layoutChildren(LayoutCursor cursor) {
		Node node;
		if (redir != null) {
			node = redir.getDocumentElement();
		} else {
			node = getFirstChild();
		}
		while (node != null) {
			if (node instanceof Viewable) {
				((Viewable) node).layout(cursor);
			}
			node = node.getNextSibling();
		}
	}

	public Document getDocument() {
		return redir;
	}

	/**
	 * A URL set explicitly takes priority over the loaded document's own URL.
	 */
	public URL getURL() {
		if (url != null) {
			return url;
		}
		return redir.getURL();
	}

	public void setDocument(Document doc) {
		if (doc != null && doc instanceof XDocument) {
			// An XDocument supplies its own URL, so a fragment in it can scroll the frame.
			setDocument(doc, ((XDocument)doc).getURL());
		} else {
			setDocument(doc, null);
		}
	}

	public void setDocument(Document doc, URL url) {
		// Replacing the document first detaches the old one and clears its layout. Setting the
		// same document again skips this and only updates the URL and position.
		if (doc != getDocument()) {
			if (redir != null) {
				redir.setDocumentHolder(null);
				((ViewElement) redir.getDocumentElement()).unlayout();
			}
			this.redir = (XDocument) doc;
			if (redir != null) {
				redir.setDocumentHolder(this);
				// A document whose root is not a ViewElement is logged with a stack trace and
				// dropped, which leaves the frame empty.
				if (!(redir.getDocumentElement() instanceof ViewElement)) {
					Logger.log(this, "Document not viewable: "
							+ XMLWriter.getXML(redir));
					Logger.log(this, new Throwable());
					redir.setDocumentHolder(null);
					redir = null;
				}
			}
			redrawNow(true);
		}

		// A null url keeps the previous one. E.g. for page.html#notes, the anchor named notes is
		// looked up in doc and the pane scrolls to its refPosY. With no fragment, a quote in the
		// fragment, or no such anchor, the position is reset.
		if (url != null) {
			this.url = url;
			String s = url.toString();
			int i = s.lastIndexOf('#');
			// a quote in the fragment would break out of the XPath literal
			if (i > -1 && s.indexOf('\'', i + 1) < 0) {
				String s2 = s.substring(i + 1);
				Anchor a = (Anchor) XPath.findFirstNode(doc, "//xhtml:a[@name='"
						+ s2 + "']");
				Logger.log(this, " a = " + a
						+ (a != null ? " a.refPosY = " + a.refPosY : ""));
				if (a != null) {
					setPosition(0, a.refPosY);
					return;
				}
			}
			
		}

		Logger.log(this, "resetting position");
		resetPosition();
	}
}
