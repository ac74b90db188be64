package org.tortator.display.dom;

/**
 * A node that the layout places: elements and text.
 */
public interface Viewable {
	/**
	 * One phase of the layout, as cursor.phase says: 1 measure, 2 size, 3 place.
	 */
	void layout(LayoutCursor cursor);

	/**
	 * Takes away what the last layout placed.
	 */
	void unlayout();
}
