/*
 * A Frame whose preferred size starts at 300 wide by 150 high.
 */
package org.tortator.display.dom.xhtml;

public class IFrame extends Frame {
    public IFrame() {
	setPreferredHeight(150);
	setPreferredWidth(300);
    }
}
