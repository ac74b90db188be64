package org.tortator.display.dom;

import org.tortator.core.dom.XDocument;

/**
 * Something that has a page to show.
 */
public interface IViewable {
	XDocument getViewableDocument();
}
