package org.tortator.core.content;

import java.io.IOException;

import org.tortator.core.dom.XDocument;
import org.tortator.core.services.IService;

/**
 * A content handler that builds the document a content element holds.
 */
public interface IDocumentBuilder extends IService {
	String INTERFACE = "org.tortator.core.content.IDocumentBuilder";

	XDocument getDocument(ContentElement content) throws IOException;
}
