package com.fenbetro.awt.theme;

/**
 * How a component is decorated in a style and variant.
 */
public class StyleComponentDeco {
	private final String style;
	private final String variant;

	public StyleComponentDeco(String style, String variant) {
		this.style = style;
		this.variant = variant;
	}

	public String getStyle() {
		return style;
	}

	public String getVariant() {
		return variant;
	}
}
