package org.tortator.services;

import java.io.IOException;

import org.w3c.dom.Document;

import org.tortator.core.content.ContentElement;
import org.tortator.core.dom.XDocument;
import org.tortator.core.services.IService;

/**
 * Gives the page that a URL, or content already fetched, shows.
 */
public interface IURLViewer extends IService {
	String INTERFACE = "org.tortator.services.IURLViewer";

	XDocument getPage(String href) throws IOException;

	Document getPage(ContentElement content) throws IOException;
}
