package org.tortator.display.dom;

import java.io.IOException;

import org.tortator.core.content.ContentElement;
import org.tortator.core.services.IService;

/**
 * A content handler that decodes a piece of content into an image.
 */
public interface IImageBuilder extends IService {
	String INTERFACE = "org.tortator.display.dom.IImageBuilder";

	java.awt.Image getImage(ContentElement content) throws IOException;
}
