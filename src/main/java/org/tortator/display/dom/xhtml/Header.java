/*
 * Acts only for an element named "base": setAttributeNS keeps its href, and phase 3 of layout
 * resolves it, first as an absolute URL, else against the document URL, and sets the result as the
 * document's base URL.
 */
package org.tortator.display.dom.xhtml;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Node;
import org.tortator.core.dom.XDocument;
import org.tortator.display.dom.LayoutCursor;
import org.tortator.display.dom.ViewElement;

public class Header extends ViewElement {
    String base;

    public void layout(LayoutCursor cursor) {
	if (cursor.isPhase3() && "base".equalsIgnoreCase(getLocalName()) && base != null) {
	    URL url = null;
	    try {
		url = new URL(base);
	    } catch (MalformedURLException ex) {
		try {
		    url = new URL(((XDocument) getOwnerDocument()).getURL(), base);
		} catch (MalformedURLException e) {
		    /* EMPTY */
		}
	    }
	    ((XDocument) getOwnerDocument()).setBaseURL(url);
	    // Cleared so the base URL is set once per href; if neither form parses, null is set.
	    base = null;
	}
    }

    public Node cloneNode(boolean deep) {
	Header node = (Header) super.cloneNode(deep);
	node.base = base;
	return node;
    }

    public void setAttributeNS(String uri, String qname, String value) {
	if (getLocalName(qname).equalsIgnoreCase("href"))
	    base = value;
    }
}
