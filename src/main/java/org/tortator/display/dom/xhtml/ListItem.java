/*
 * Lays out one list item. It draws a number or letter marker for items of an "ol" parent, or a
 * small circle otherwise, in a marker column, then lays out the children indented by the nesting
 * level. Numbering reads and increments the parent Itemize's count, so items must be laid out in
 * order after the parent's layout has reset it.
 */
package org.tortator.display.dom.xhtml;

import java.awt.Component;
import java.awt.Graphics;

import org.w3c.dom.Node;
import org.tortator.display.dom.LayoutCursor;
import org.tortator.display.dom.ViewElement;

/** An item of an unordered or ordered list.
 * 
 */
public class ListItem
    extends ViewElement {

  /**
   * Width of "8888" in the current font, which is one indent step per list level.
   */
  private int indent;
  /**
   * Baseline offset (line height minus descent) that paint uses as the y of the marker.
   */
  private int height;
  private int width;
  /**
   * Stays null for unordered items, and paint then draws a circle.
   */
  private char[] text;
  private static final char[] indentTxt = { '8', '8', '8', '8' };

  static class Render
      extends Component {

    private final ListItem item;

    public void paint(Graphics g) {
      if (item.text != null) {
        // Right-aligns the marker to end at 4/5 of the indent; with indent 32 and width 12 it
        // starts at x=25-12=13.
        g.drawChars(item.text, 0, item.text.length, item.indent * 4 / 5 - item.width, item.height);
      } else {
        g.drawOval(item.indent * 3 / 5, item.height / 2, 3, 3);
      }
    }

    Render(ListItem li) {
      item = li;
    }
  }

  public void layout(LayoutCursor cursor) {
    Node parnt = getParentNode();
    if ("ol".equalsIgnoreCase(parnt.getLocalName())) {
      Itemize list = (Itemize) parnt;
      // Post-increment: with start 1, count begins at 0, so the first item gets offset 0.
      int thisOffset = list.count++;
      switch (list.type) {
        case 'A': {
          // Letters wrap every 26 items; offset 27 gives "B.".
          text = ("" + (char) ('A' + (thisOffset % 26)) + ".").toCharArray();
          break;
        }
        case 'a': {
          text = ("" + (char) ('a' + (thisOffset % 26)) + ".").toCharArray();
          break;
        }
        default: {
          // Numbers wrap after 100: offset 99 gives "100.", offset 100 gives "1.".
          text = ("" + (1 + (thisOffset % 100)) + ".").toCharArray();
        }
      }
      width = cursor.fontmetrics.charsWidth(text, 0, text.length);
    }
    // The full line height sizes the widget and the move, while the field keeps the baseline.
    int height = cursor.fontmetrics.getHeight();
    this.height = height - cursor.fontmetrics.getDescent();
    this.indent = cursor.fontmetrics.charsWidth(indentTxt, 0, indentTxt.length);
    int li = indent * cursor.listlevel;

    // move across to the marker column
    cursor.move(indent * (cursor.listlevel - 1), 0);

    if (cursor.isPhase3()) {
      cursor.addVis(this);
      vis.setFont(cursor.font);
      vis.setForeground(cursor.fgclr);
      cursor.setLocation(vis);
      vis.setSize(indent, height);
    }
    cursor.move(indent, height);
    // Children are indented by listlevel times indent, and the shift is undone after them.
    cursor.leftindent += li;

    layoutChildren(cursor);

    cursor.leftindent -= li;
    cursor.newline();
  }

  protected void makeVis() {
    vis = new Render(this);
  }

  public Node cloneNode(boolean deep) {
    ListItem ret = (ListItem) super.cloneNode(deep);
    ret.indent = indent;
    ret.height = height;
    ret.width = width;
    if (text != null) {
      ret.text = text.clone();
    } else {
      ret.text = null;
    }
    return ret;
  }

}
