/*
 * Lays out XHTML presentation elements by branching on the element's local name. Each branch
 * changes part of the shared LayoutCursor state (font, colours, alignment, indentation, underline,
 * strike, literal or no-break flags), lays out the children with it, then puts the saved values
 * back, so nested elements combine and later siblings see the parent's state. getAlign and
 * getColor turn attribute strings into alignment codes and colours, falling back to a default the
 * caller supplies.
 */
package org.tortator.display.dom.xhtml;

import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.Field;
import java.util.StringTokenizer;

import org.w3c.dom.Node;
import org.tortator.core.util.Logger;
import org.tortator.display.dom.LayoutCursor;
import org.tortator.display.dom.ViewElement;

public class Emphasis extends ViewElement {

	/**
	 * Names are compared ignoring case, except in the heading branch. A name that matches no
	 * branch lays out nothing, not even its children.
	 */
	public void layout(LayoutCursor cursor) {
		// The incoming font is kept so each branch can restore it after its children; name, style
		// and size are working copies that branches change.
		Font font = cursor.font;
		String name = font.getName();
		int style = font.getStyle();
		int size = font.getSize();
		String localName = getLocalName();
		if (localName.equalsIgnoreCase("b")
				|| localName.equalsIgnoreCase("strong")) {
			// OR keeps any existing italic, so b inside i gives bold italic.
			cursor.setFont(name, style | Font.BOLD, size);
			layoutChildren(cursor);
			cursor.setFont(font);
		} else if (localName.equalsIgnoreCase("i")
				|| localName.equalsIgnoreCase("dfn")
				|| localName.equalsIgnoreCase("var")
				|| localName.equalsIgnoreCase("em")
				|| localName.equalsIgnoreCase("cite")) {
			cursor.setFont(name, style | Font.ITALIC, size);
			layoutChildren(cursor);
			cursor.setFont(font);
		} else if (localName.equalsIgnoreCase("blockquote")
				|| localName.equalsIgnoreCase("address")) {
			cursor.setFont(name, style | Font.ITALIC, size);
			// The indent is the width of four spaces measured in the italic font just set. The
			// same width is taken from the available width, and both changes are undone in reverse
			// order after the children.
			int width = cursor.vis.getFontMetrics(cursor.font).stringWidth(
					"    ");

			cursor.leftindent += width;
			cursor.width -= width;

			// Blank lines before and after separate the quote from the surrounding text.
			cursor.blankline();
			layoutChildren(cursor);
			cursor.blankline();

			cursor.setFont(font);

			cursor.width += width;
			cursor.leftindent -= width;
		} else if (localName.equalsIgnoreCase("font")) {
			Color fgclr = cursor.fgclr;
			String str = getAttribute("size");
			if (str != null && str.length() > 0) {
				// Sizes are scaled from the default font, not the current one, and are kept in
				// hundredths so repeated steps round only once at the end; e.g. a default of 12
				// starts at 1200.
				int hundredths = LayoutCursor.deffont.getSize() * 100;

				try {
					switch (str.charAt(0)) {
					// +n multiplies by 1.2 n times for n from 0 to 6; e.g. +2 from 1200 gives
					// 1440, then 1728, so size 17. A larger or negative n applies a single 1.4
					// factor.
					case '+':
						int delta = Integer.parseInt(str.substring(1), 10);
						if (delta >= 0 && delta <= 6) {
							for (; delta > 0; delta--) {
								hundredths = (hundredths * 120) / 100;
							}
						} else {
							hundredths = (hundredths * 140) / 100;
						}
						break;
					// -n multiplies by 0.8 n times for n from 0 to 6, otherwise by 0.7 once; e.g.
					// -1 from 1200 gives 960, so size 9.
					case '-':
						delta = Integer.parseInt(str.substring(1), 10);
						if (delta >= 0 && delta <= 6) {
							for (; delta > 0; delta--) {
								hundredths = (hundredths * 80) / 100;
							}
						} else {
							hundredths = (hundredths * 70) / 100;
						}
						break;
					default:
						// An absolute size from 0 to 6 picks a fixed factor between 60% and 200%
						// of the default, with 3 leaving it unchanged; any other number gets 140%.
						switch (Integer.parseInt(str, 10)) {
						case 0:
							hundredths = (hundredths * 60) / 100;
							break;
						case 1:
							hundredths = (hundredths * 70) / 100;
							break;
						case 2:
							hundredths = (hundredths * 80) / 100;
							break;
						case 3:
							hundredths = (hundredths * 100) / 100;
							break;
						case 4:
							hundredths = (hundredths * 120) / 100;
							break;
						case 5:
							hundredths = (hundredths * 150) / 100;
							break;
						case 6:
							hundredths = (hundredths * 200) / 100;
							break;
						default:
							hundredths = (hundredths * 140) / 100;
							break;
						}
						break;
					}
				} catch (NumberFormatException e) {
				}
				// An unparsable size leaves hundredths unscaled, so the text gets the default font
				// size.
				size = hundredths / 100;
			}
			// The foreground changes only when the color attribute parses; otherwise getColor
			// returns the current colour.
			cursor.fgclr = getColor(getAttribute("color"), cursor.fgclr);
			str = getAttribute("face");
			if (str != null) {
				// Only the first comma-separated face is used; e.g. "Arial, sans-serif" gives
				// "Arial". If there are no tokens, the whole attribute value is used.
				StringTokenizer st = new StringTokenizer(str, ",");
				if (st.countTokens() == 0) {
					name = str;
				} else {
					name = st.nextToken();
				}
			}
			// font keeps the incoming style. The foreground saved above is restored together with
			// the font after the children.
			cursor.setFont(name, style, size);
			layoutChildren(cursor);
			cursor.setFont(font);
			cursor.fgclr = fgclr;
		} else if (localName.equalsIgnoreCase("big")) {
			// big and small scale the current size by 120% and 80%, truncating; e.g. 12 gives 14
			// and 9.
			size = (size * 120) / 100;
			cursor.setFont(name, style, size);
			layoutChildren(cursor);
			cursor.setFont(font);
		} else if (localName.equalsIgnoreCase("small")) {
			size = (size * 80) / 100;
			cursor.setFont(name, style, size);
			layoutChildren(cursor);
			cursor.setFont(font);
		} else if (localName.equalsIgnoreCase("center")) {
			int oldalign = cursor.halign;
			cursor.newline();
			// 2 is the code getAlign returns for center.
			cursor.halign = 2;
			layoutChildren(cursor);
			cursor.newline();
			cursor.halign = oldalign;
		} else if (localName.equalsIgnoreCase("div")) {
			int oldalign = cursor.halign;
			cursor.newline();
			// A missing or unrecognised align keeps the inherited alignment.
			cursor.halign = getAlign(getAttribute("align"), cursor.halign);
			layoutChildren(cursor);
			cursor.newline();
			cursor.halign = oldalign;
		} else if (localName.equalsIgnoreCase("p")) {
			int oldalign = cursor.halign;
			// A blank line goes before the paragraph only when the current line already has
			// content past the left indent.
			if (cursor.x > cursor.leftindent) {
				cursor.blankline();
			}
			cursor.halign = getAlign(getAttribute("align"), cursor.halign);
			layoutChildren(cursor);
			// After the paragraph, a following sibling gets a blank-line gap, while the last child
			// only ends the line.
			if (cursor.x > cursor.leftindent) {
				if (getNextSibling() != null) {
					cursor.blankline();
				} else {
					cursor.newline();
				}
			}
			cursor.halign = oldalign;
		} else if (localName.equalsIgnoreCase("br")) {
			String clear = getAttribute("clear");
			// clear maps left to 1, all to 2 and right to 3, and any other value to 0. That mode
			// is passed to flushfloats both before and after the children.
			int clearmode = 0;
			if ("left".equalsIgnoreCase(clear)) {
				clearmode = 1;
			} else if ("right".equalsIgnoreCase(clear)) {
				clearmode = 3;
			} else if ("all".equalsIgnoreCase(clear)) {
				clearmode = 2;
			}
			// In the middle of a line a br ends the line; at the start of a line it adds a blank
			// line.
			if (cursor.x > cursor.leftindent) {
				cursor.newline();
			} else {
				cursor.blankline();
			}
			cursor.flushfloats(clearmode);
			layoutChildren(cursor);
			if (cursor.x > cursor.leftindent) {
				cursor.newline();
			}
			cursor.flushfloats(clearmode);
		} else if (localName.equalsIgnoreCase("nobr")) {
			// Only the outermost nobr sets and clears the flag, so nested nobr elements just lay
			// out their children. Afterwards, whatever extent nobrx holds can widen maxwidth.
			if (!cursor.nobreaks) {
				cursor.nobreaks = true;
				cursor.nobrx = cursor.x;
				layoutChildren(cursor);
				cursor.nobreaks = false;
				if (cursor.nobrx > cursor.maxwidth) {
					cursor.maxwidth = cursor.nobrx;
				}
			} else {
				layoutChildren(cursor);
			}
		} else if (localName.charAt(0) == 'h') {
			int oldalign = cursor.halign;
			try {
				// A blank line goes before the heading unless the cursor is at the very top and at
				// the left indent.
				if (cursor.y > 0 || cursor.x > cursor.leftindent) {
					cursor.blankline();
				}
				// Headings are set bold, replacing the incoming style.
				style = Font.BOLD;
				// E.g. at size 12, h1 gives 24 and h6 gives 8. A number outside 1 to 7 gives 140%,
				// and a non-numeric suffix is logged and leaves the size unchanged.
				switch (Integer.parseInt(localName.substring(1), 10)) {
				case 1:
					size = (size * 200) / 100;
					break;
				case 2:
					size = (size * 150) / 100;
					break;
				case 3:
					size = (size * 120) / 100;
					break;
				case 4:
					size = (size * 100) / 100;
					break;
				case 5:
					size = (size * 80) / 100;
					break;
				case 6:
					size = (size * 70) / 100;
					break;
				case 7:
					size = (size * 60) / 100;
					break;
				default:
					size = (size * 140) / 100;
					break;
				}
			} catch (NumberFormatException e) {
				Logger.log(this, e);
			}
			cursor.halign = getAlign(getAttribute("align"), cursor.halign);
			cursor.setFont(name, style, size);
			layoutChildren(cursor);
			cursor.setFont(font);
			// A blank line follows the heading, after the font is restored.
			cursor.blankline();
			cursor.halign = oldalign;
		} else if (localName.equalsIgnoreCase("span")) {
			layoutChildren(cursor);
		} else if (localName.equalsIgnoreCase("u")
				|| localName.equalsIgnoreCase("ins")) {
			// Saving the flag instead of clearing it keeps an enclosing u in effect after a nested
			// one ends; the strike branch does the same.
			boolean undrln = cursor.underline;
			cursor.underline = true;
			layoutChildren(cursor);
			cursor.underline = undrln;
		} else if (localName.equalsIgnoreCase("strike")
				|| localName.equalsIgnoreCase("s")
				|| localName.equalsIgnoreCase("del")) {
			boolean strike = cursor.strike;
			cursor.strike = true;
			layoutChildren(cursor);
			cursor.strike = strike;
		} else if (localName.equalsIgnoreCase("pre")) {
			// pre keeps the incoming style and size but switches to Monospaced and turns on
			// literal mode for its children.
			boolean lit = cursor.literal;
			cursor.literal = true;
			cursor.setFont("Monospaced", style, size);
			layoutChildren(cursor);
			cursor.setFont(font);
			cursor.literal = lit;
		} else if (localName.equalsIgnoreCase("tt")
				|| localName.equalsIgnoreCase("code")
				|| localName.equalsIgnoreCase("samp")
				|| localName.equalsIgnoreCase("kbd")) {
			cursor.setFont("Monospaced", style, size);
			layoutChildren(cursor);
			cursor.setFont(font);
		} else if (localName.equalsIgnoreCase("body")) {
			// All four colours are saved here and restored after the children, so body attributes
			// affect only its subtree.
			Color fgclr = cursor.fgclr;
			Color bgclr = cursor.bgclr;
			Color anchorclr = cursor.anchorclr;
			Color activeclr = cursor.activeclr;

			cursor.anchorclr = getColor(getAttribute("link"), cursor.anchorclr);
			cursor.activeclr = getColor(getAttribute("alink"),
					cursor.activeclr);
			// background takes precedence over bgcolor, and either one goes to the nearest
			// Backdrop ancestor. The cursor background changes only when bgcolor parses and such
			// an ancestor exists.
			String str = getAttribute("background");
			if (str != null) {
				Backdrop backdrop = getBackdrop();
				if (backdrop != null) {
					backdrop.setBackground(getURLString(str));
				}
			} else {
				Color color = getColor(getAttribute("bgcolor"), null);
				if (color != null) {
					Backdrop backdrop = getBackdrop();
					if (backdrop != null) {
						cursor.bgclr = color;
						backdrop.setBackground(color);
					}
				}
			}
			cursor.fgclr = getColor(getAttribute("text"), cursor.fgclr);

			layoutChildren(cursor);

			cursor.fgclr = fgclr;
			cursor.bgclr = bgclr;
			cursor.anchorclr = anchorclr;
			cursor.activeclr = activeclr;
		}
	}

	/**
	 * Maps align keywords, ignoring case, to codes: left 1, center and middle 2, right 3, top 4,
	 * bottom 5. Null or any other word returns dflt.
	 */
	static int getAlign(String astr, int dflt) {
		if (astr != null) {
			if ("left".equalsIgnoreCase(astr)) {
				return 1;
			} else if ("center".equalsIgnoreCase(astr)) {
				return 2;
			} else if ("middle".equalsIgnoreCase(astr)) {
				return 2;
			} else if ("right".equalsIgnoreCase(astr)) {
				return 3;
			} else if ("top".equalsIgnoreCase(astr)) {
				return 4;
			} else if ("bottom".equalsIgnoreCase(astr)) {
				return 5;
			}
		}
		return dflt;
	}

	/**
	 * Returns the colour that attr describes, or color when attr is null, empty or cannot be
	 * parsed.
	 */
	static Color getColor(String attr, Color color) {
		Color clr = color;
		if (attr != null && attr.length() > 0) {
			// A value without # is first looked up by exact name as a public static field of
			// Color, e.g. "red" gives Color.red. If there is no such field, the value is then
			// parsed as hex digits.
			if (attr.charAt(0) != '#') {
				try {
					Field field = Color.class.getField(attr);
					return (Color) field.get(null);
				} catch (NullPointerException ex) {
					Logger.log("org.tortator.display.dom.xhtml.Emphasis", ex);
				} catch (NoSuchFieldException ex) {
				} catch (SecurityException ex) {
					Logger.log("org.tortator.display.dom.xhtml.Emphasis", ex);
				} catch (IllegalAccessException ex) {
					Logger.log("org.tortator.display.dom.xhtml.Emphasis", ex);
				}
			} else {
				attr = attr.substring(1);
			}
			try {
				// E.g. "#ff8000" gives 0xFF8000, opaque alpha is added, and the colour is red 255,
				// green 128, blue 0, alpha 255. Values longer than six digits take their alpha
				// from the top byte.
				int hex = Integer.parseInt(attr, 16);
				if (attr.length() <= 6) {
					/* colours without an alpha part are fully opaque */
					hex |= 0xFF000000;
				}
				clr = new Color((hex >> 16) & 0xff, (hex >> 8) & 0xff,
						(hex >> 0) & 0xff, (hex >> 24) & 0xff);
			} catch (NumberFormatException ex) {
			}
		}
		return clr;
	}

	/**
	 * Walks from this element up through its ancestors and returns the first Backdrop, or null
	 * once it passes the root.
	 */
	private Backdrop getBackdrop() {
		Node node = this;
		while (node != null) {
			if (node instanceof Backdrop) {
				return (Backdrop) node;
			}
			node = node.getParentNode();
		}
		return null;
	}
}
