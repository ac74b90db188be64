package org.tortator.display.dom.wml;

import org.tortator.core.dom.XDocument;

/** 
 * WML Document 
 */

public class WMLDocument extends XDocument {

	/**
	 * Defaults to an empty URL.
	 */
	public WMLDocument() {
		this("");
	}
	/**
	 * Constructs a new WMLDocument with the specified url
	 */
	public WMLDocument(String aURL) {
		// Every document uses the fixed WML 1.1 DTD identifier.
		super(aURL, "http://www.wapforum.org/DTD/wml_1.1.xml");
	}
}
