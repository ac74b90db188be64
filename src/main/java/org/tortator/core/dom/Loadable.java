package org.tortator.core.dom;

import org.w3c.dom.Node;
import org.tortator.core.xpath.XPathContext;

/**
 * An element that fills itself from data when its page is loaded.
 */
public interface Loadable {
	void onLoad(XPathContext context, Node contextNode);
}
