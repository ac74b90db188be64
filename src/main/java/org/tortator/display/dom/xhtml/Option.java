package org.tortator.display.dom.xhtml;

import org.w3c.dom.Node;
import org.tortator.display.dom.ViewElement;

public class Option extends ViewElement {

  /** For a combo box, returns a suitable value to describe the selection.
   * Returns the text of the first child.
   */
  public String getBanner(String dflt) {
    // Returns the trimmed text of the first child, text node or element, or "" when there is none.
    String ret = "";
    Node txt = getFirstChild();
    if (txt != null) {
      ret = org.tortator.core.util.DOMUtils.getAssignedValue(txt);
    }
    return ret;
  }

}
