package org.tortator.display.dom;

import java.net.URL;

import org.w3c.dom.Document;

/**
 * Something that shows a document: a frame.
 */
public interface DocumentViewer {
	Document getDocument();

	URL getURL();

	void setDocument(Document doc);

	/**
	 * Shows the document as the one at url; a #name at its end scrolls to that anchor.
	 */
	void setDocument(Document doc, URL url);
}
