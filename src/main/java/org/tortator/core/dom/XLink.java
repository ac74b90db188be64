package org.tortator.core.dom;

import org.w3c.dom.Element;

/**
 * Reads XLink attributes.
 */
public class XLink {
	public static final String NAMESPACE = "http://www.w3.org/1999/xlink";
	public static final String EMBED = "embed";
	public static final String REPLACE = "replace";
	public static final String NEW = "new";

	/**
	 * The xlink:show value as one of the constants EMBED, REPLACE or NEW (so it compares with
	 * ==), or null.
	 */
	public static String getShow(Element link) {
		String show = link.getAttributeNS(NAMESPACE, "show");
		return show == null ? null : show.intern();
	}

	public static String getHref(Element link) {
		return link.getAttributeNS(NAMESPACE, "href");
	}
}
