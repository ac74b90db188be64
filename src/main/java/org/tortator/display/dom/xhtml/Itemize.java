package org.tortator.display.dom.xhtml;

import org.w3c.dom.Node;
import org.tortator.core.util.Logger;
import org.tortator.display.dom.LayoutCursor;
import org.tortator.display.dom.ViewElement;

/** For both unordered and ordered lists.
 * 
 */
public class Itemize
    extends ViewElement {

  /* The number of the first item. */
  int start = 1;
  /* The number of items laid out so far, offset by the start. */
  int count;
  /**
   * One of '1', 'A', 'a' (numbering for ol), or DISC, CIRCLE or SQUARE.
   */
  char type = '1';
  static final char DISC = 'd';
  static final char CIRCLE = 'c';
  /**
   * ListItem draws the same small circle for all three bullet types.
   */
  static final char SQUARE = 's';

  public void layout(LayoutCursor cursor) {
    cursor.listlevel++;
    // Restarts numbering on each layout pass. Each ListItem takes count and increments it. With
    // start 3, the first item gets offset 2: "3." for '1' and "C." for 'A'.
    count = start - 1;
    cursor.newline();

    layoutChildren(cursor);

    cursor.newline();
    cursor.listlevel--;
  }

  public Node cloneNode(boolean deep) {
    Itemize ret = (Itemize) super.cloneNode(deep);
    ret.start = start;
    ret.count = count;
    ret.type = type;
    return ret;
  }

  public void setAttributeNS(String namespaceURI, String name, String value) {
    String localName = getLocalName(name);
    if ("type".equalsIgnoreCase(localName)) {
      // Single-letter kinds are decided by the first character alone. Otherwise the whole word
      // must match, and an unknown word or an empty value falls back to '1'.
      switch (value.length() > 0 ? value.charAt(0) : ' ') {
        case '1':
        case 'A':
        case 'a': {
          type = value.charAt(0);
          break;
        }
        case 'I':
        case 'i': {
          // roman numerals are shown as plain numbers
          type = '1';
          break;
        }
        default: {
          if ("disc".equalsIgnoreCase(value)) {
            type = DISC;
          } else {
            if ("circle".equalsIgnoreCase(value)) {
              type = CIRCLE;
            } else {
              if ("square".equalsIgnoreCase(value)) {
                type = SQUARE;
              } else {
                type = '1';
              }
            }
          }
        }
      }
    } else if ("start".equalsIgnoreCase(localName)) {
      try {
        start = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        // A bad start is logged and the previous start is kept.
        Logger.log(this, e);
      }
    }
    super.setAttributeNS(namespaceURI, name, value);
  }

}
