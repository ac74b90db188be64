package com.fenbetro.awt.theme;

import java.awt.Component;

/**
 * The look of the device's components: a decoration per style and variant.
 */
public class Theme {
	/**
	 * The decoration of a component in a style ("window", "display", ... or null for the plain
	 * one) and a variant such as "vert" or "horz" (or null).
	 */
	public StyleComponentDeco getDecoWithStyle(Component c, String style, String variant) {
		return new StyleComponentDeco(style, variant);
	}
}
