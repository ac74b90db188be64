package org.tortator.display.dom.xhtml;

import org.tortator.display.dom.LayoutCursor;
import org.tortator.display.dom.ViewElement;

/**
The container of a description item. DOM 'dt' or 'dd' translates to a terrain; 'dd' items
are indented.
*/
public class DescItem extends ViewElement {
	private static final int INDENT = 40;

	/**
	Very simple algorithm is used whereby the item simply appends itself to the list and
	applies an indent.
	@param	cursor	the DOM layout cursor
	*/
	public void layout(LayoutCursor cursor) {
		if(cursor.x > cursor.leftindent)
			cursor.newline();
		boolean indented = "dd".equalsIgnoreCase(getLocalName()); // only 'dd' items are indented
		if(indented) {
			cursor.move(INDENT, 0);
			cursor.leftindent += INDENT;

			layoutChildren(cursor);

			cursor.leftindent -= INDENT;
		}
		else
			layoutChildren(cursor);
		cursor.newline();
	}
}
