package org.tortator.services;

import java.io.IOException;

import org.tortator.core.dom.XDocument;
import org.tortator.core.services.IService;

/**
 * Gives the page that a URL shows.
 */
public interface IURLViewer extends IService {
	String INTERFACE = "org.tortator.services.IURLViewer";

	XDocument getPage(String href) throws IOException;
}
