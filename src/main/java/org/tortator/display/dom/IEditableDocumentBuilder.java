package org.tortator.display.dom;

import java.io.IOException;

import org.tortator.core.content.ContentElement;
import org.tortator.core.dom.XDocument;
import org.tortator.core.services.IService;

/**
 * A content handler that makes a page editing a piece of content, and saves it back.
 */
public interface IEditableDocumentBuilder extends IService {
	String INTERFACE = "org.tortator.display.dom.IEditableDocumentBuilder";

	XDocument getEditableDocument(ContentElement content) throws IOException;

	void save(XDocument doc) throws IOException;
}
