package org.tortator.display.dom;

/**
 * An element that may stand at the left or right edge with the text flowing around it
 * (LayoutCursor.flow).
 */
public class FloatViewElement extends ViewElement {
}
