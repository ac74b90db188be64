package org.tortator.display.dom;

import java.io.IOException;

import org.tortator.core.content.ContentElement;
import org.tortator.core.dom.XDocument;
import org.tortator.core.services.IService;

/**
 * A content handler that gives the document to show for a piece of content.
 */
public interface IViewableDocumentBuilder extends IService {
	String INTERFACE = "org.tortator.display.dom.IViewableDocumentBuilder";

	XDocument getViewableDocument(ContentElement content) throws IOException;
}
