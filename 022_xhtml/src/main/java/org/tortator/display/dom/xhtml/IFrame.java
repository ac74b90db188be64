package org.tortator.display.dom.xhtml;

import org.tortator.display.dom.ViewElement;

public class IFrame extends Frame {
    /**
     * The default preferred size is 300 by 150.
     */
    public IFrame() {
	((ViewElement) this).setPreferredHeight(150);
	((ViewElement) this).setPreferredWidth(300);
    }
}
