/*
 * Lays out a WML select by starting a new line, building its list widget once, and in phase one
 * filling it from option children before the XHTML layout runs.
 */
package org.tortator.display.dom.wml;

import org.w3c.dom.NodeList;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathParser;
import org.tortator.display.dom.LayoutCursor;

public class Select extends org.tortator.display.dom.xhtml.Select {
	// WML options have no namespace
	protected static final XPath OPTION_PATH = XPathParser.singleton.parse("option");

	public void layout(LayoutCursor cursor) {
		cursor.newline();
		setPreferredWidth(-100);
		if (vis == null) {
			makeList();
		}
		if (cursor.isPhase1()) {
			NodeList nl = XPath.findNodes(this, OPTION_PATH);
			size = nl.getLength();
			if (size > 0)
				setList(nl);
		}
		// This runs in every phase, so the list takes the cursor's anchor colour before the
		// inherited layout.
		vis.setForeground(cursor.anchorclr);
		super.layout(cursor);
	}
}
