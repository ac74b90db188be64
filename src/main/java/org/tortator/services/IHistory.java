package org.tortator.services;

import java.net.URL;

import org.w3c.dom.Document;

import org.tortator.core.services.IService;
import org.tortator.display.dom.DocumentViewer;

/**
 * Back and forward through the pages a viewer has shown.
 */
public interface IHistory extends IService {
	String INTERFACE = IHistory.class.getName();

	void trackHistory(DocumentViewer viewer, boolean propagate);

	/**
	 * Shows the document in the viewer and records it; with no document, steps forward.
	 */
	void forward(DocumentViewer viewer, Document doc, URL url);

	void back(DocumentViewer viewer);

	void forward(DocumentViewer viewer);
}
