package com.fenbetro.awt.theme;

import java.awt.Component;
import java.util.Hashtable;

/**
 * The look of the device's components: one decoration per component, style and variant.
 */
public class Theme {
	private final Hashtable decos = new Hashtable();

	/**
	 * The decoration of a component in a style ("window", "display", ... or null for the plain
	 * one) and a variant such as "vert" or "horz" (or null).
	 */
	public synchronized StyleComponentDeco getDecoWithStyle(Component c, String style, String variant) {
		String key = c.getClass().getName() + "/" + style + "/" + variant;
		StyleComponentDeco deco = (StyleComponentDeco) decos.get(key);
		if (deco == null)
			decos.put(key, deco = new StyleComponentDeco(style, variant));
		return deco;
	}
}
