/*
 * Resolves a bare entity name through the Apache Commons Text unescape tables, returning the text
 * of the first table that knows it, or null.
 */
package org.tortator.core.dom;

import java.util.Map;

import org.apache.commons.text.translate.EntityArrays;

/**
 * Knows the HTML 4 entities (nbsp, copy, eacute, ...) and the XML ones.
 */
public class DefaultEntityResolver implements EntityResolver {
	private static final DefaultEntityResolver instance = new DefaultEntityResolver();

	public static DefaultEntityResolver getInstance() {
		return instance;
	}

	public String getValue(String name) {
		String ref = "&" + name + ";";
		// The tables are searched in this order, so the first match wins: "eacute" becomes
		// "&eacute;" and is found in the Latin-1 table.
		Map[] maps = { EntityArrays.BASIC_UNESCAPE, EntityArrays.APOS_UNESCAPE,
			EntityArrays.ISO8859_1_UNESCAPE, EntityArrays.HTML40_EXTENDED_UNESCAPE };
		for (int i = 0; i < maps.length; i++) {
			Object v = maps[i].get(ref);
			if (v != null)
				return v.toString();
		}
		return null;
	}
}
