/*
 * XDocument fixed to the XHTML namespace, with an empty system value by default.
 */
package org.tortator.display.dom.xhtml;

import org.tortator.core.dom.XDocument;

public class XHTMLDocument extends XDocument {
	public XHTMLDocument() {
		this("");
	}
	public XHTMLDocument(String system) {
		super(system, "http://www.w3.org/1999/xhtml");
	}
}
