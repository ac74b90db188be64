/*
 * Lays out and draws a DOM text node within the display tree. In phase 1 it normalises white space
 * unless the cursor is literal; every phase cuts the text at white space and CJK characters and
 * wraps it to the cursor width. Phase 2 counts lines and sizes layoutinfo, and phase 3 records
 * each line and groups lines into Render components added to the cursor, which paint from the
 * shared text and layoutinfo arrays. Data mutators mark the text changed and redraw the parent;
 * inside an anchor, clicks go to the anchor and presses repaint in the active-link colour.
 */
package org.tortator.display.dom.xhtml;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import org.w3c.dom.Node;
import org.tortator.core.dom.DOMException;
import org.tortator.core.util.Logger;
import org.tortator.display.dom.LayoutCursor;
import org.tortator.display.dom.ViewElement;

public class Text
    extends org.tortator.core.dom.XText
    implements
    org.tortator.display.dom.Viewable,
    MouseListener
{//
  /**
   * Number of valid characters at the start of text; compression can leave it below text.length.
   */
  int tlen;
  int fontheight, fontdescent;
  Anchor anchor;
  boolean underline, strike;
  /** Laid out as written (pre): white space kept, a line ends at each newline. */
  boolean literal;
  /**
   * Three ints per laid-out line: the first character offset in text, the character count and the
   * pixel width.
   */
  int[] layoutinfo;
  Color alink;

  Text() {
  }

  public Node cloneNode(boolean deep) {
    Text cp = (Text) super.cloneNode(deep);
    cp.setData(getData());
    return cp;
  }

  public static class Render
      extends Component
  {
    /**
     * Index of the first line in layoutinfo and the number of consecutive lines this component
     * draws.
     */
    int start;
    int len;
    private final Text owner;

    public void paint(Graphics g) {
      // Each line is drawn one font height below the previous one, with its baseline fontdescent
      // above the line's bottom; underline and strike span the recorded line width.
      int top = owner.fontheight;
      for (int i = 0; i < len; i++) {
        int idx = 3 * (start + i);
        g.drawChars(owner.text, owner.layoutinfo[idx], owner.layoutinfo[idx + 1], 0,
                    top - owner.fontdescent);

        if (owner.underline)
          g.drawLine(0, top - 1, owner.layoutinfo[idx + 2], top - 1);

        if (owner.strike)
          g.drawLine(0, top - owner.fontheight / 2, owner.layoutinfo[idx + 2], top - owner.fontheight / 2);

        top += owner.fontheight;
      }
    }

    public Render(Text owner) {
      this.owner = owner;
    }
  }

  /**
   * Every Render made in phase 3, cleared in phase 1; highlight repaints these.
   */
  Vector texts = new Vector();
  /**
   * Set by every data mutator so the next phase-1 layout rebuilds text from the data.
   */
  boolean changed;

  private boolean isWhite(char c) {
    switch (c) {
      case ' ':
      case '\t':
      case '\n':
        return true;
      default:
        return false;
    }
  }

  private boolean isBreak(char c) {
    // Any character from Hiragana up to CJK Compatibility Ideographs is a break point, so such
    // text can wrap between any two of its characters.
    return isWhite(c)
        || (c >= '\u3040' /* Hiragana */
            && c < '\ufa2d' /* CJK Compatibility Ideographs */);
  }

  /**
   *  compress multiple white space to single space
   */
  private void compressText() {
    // Works in place, with q reading and p writing; for example, "  a  b " becomes " a b " with
    // tlen 5, keeping a single leading and trailing space.
    text = getData().toCharArray();
    tlen = text.length;
    int p = 0, q = 0;

    // keep a single leading space
    if (tlen > 0 && isWhite(text[0])) {
      text[0] = ' ';
      q++;
      p++;
    }
    while (q < tlen) {
      if (!isWhite(text[q])) {
        //copy text up to the next white space
        while (q < tlen && !isWhite(text[q])) {
          text[p++] = text[q++];
        }
        //compress the white space to a single space
        if (q < tlen) {
          text[p++] = ' ';
        }
      }
      else {
        //skip white space
        q++;
      }
    }
    tlen = p;
  }

  public void layout(LayoutCursor c) {

    underline = c.underline;
    strike = c.strike;
    alink = c.activeclr;

    if (c.anchor != null) {
      anchor = (Anchor) c.anchor;
      // Text inside an anchor is always underlined and later gets click handling.
      underline = true;
    }
    FontMetrics fm = c.fontmetrics;
    int idx = 0, wid = 0, n = 0;
    int start = 0;
    // xlen is the x where the current line started, used as the Render's x in addLay.
    int xlen = c.x;

    if (c.isPhase1()) {
      texts.removeAllElements();
      fontheight = fm.getHeight();
      fontdescent = fm.getDescent();
      // Text is rebuilt only when the data changed or literal mode differs from the last layout.
      if (changed || literal != c.literal) {
        changed = false;
        literal = c.literal;
        if (literal) {
          text = getData().toCharArray();
          tlen = text.length;
        } else {
          compressText();
        }
      }
    }

    currentRender = null;
    // Each piece runs from one break character up to the next, and a break in the last position
    // stays in the current piece; for example, "ab cd" gives "ab" and " cd".
    for (int p = 0, q = 0; p < tlen; p = q) {
      do {
        q++;
      }
      while (q < tlen && (!isBreak(text[q]) || q + 1 >= tlen));

      int tw = fm.charsWidth(text, p, q - p);
      // In literal text, a piece starting with a newline forces a line end.
      boolean brk = literal && text[p] == '\n';
      if (!c.nobreaks) {
        // A piece overflowing a line that holds something, or a newline in literal text, closes
        // the current line (written only in phase 3) and starts the next one.
        if (c.x + tw > c.width && c.x > c.leftindent || brk) {
          if (c.isPhase3()) {
            addLay(idx, c, start, n, xlen, c.y, wid);
          }
          idx++;
          wid = n = 0;
          if (!brk) {
            // newline(tw) handles an overflow and newline() a literal newline after text; a
            // literal newline on an empty line only steps y by one font height.
            c.newline(tw);
          } else if (c.x > c.leftindent) {
            c.newline();
          } else {
            c.y += fontheight;
          }
          xlen = c.x;
          start = p;
        }
        // A space at the start of a line is neither drawn nor measured, nor is a newline.
        if (c.x == c.leftindent && (text[p] == ' ' && !literal || brk)) {
          tw -= fm.charWidth(text[p]);
          start++;
          p++;
        }
        c.move(tw, fontheight);
      }
      // wid and n total the current line's width and characters; n counts from p after any skipped
      // leading space.
      wid += tw;
      n += q - p;
    }
    // With breaks off, the cursor is moved once by the whole width instead of per piece.
    if (c.nobreaks) {
      c.move(wid, fontheight);
    }
    // The last, unterminated line is recorded, and any pending merged Render is handed to the
    // cursor.
    if (c.isPhase3()) {
      if (wid > 0) {
        addLay(idx, c, start, n, xlen, c.y, wid);
      }
      if (currentRender != null) {
        c.addVis(currentRender);
        currentRender = null;
      }
    }
    if (c.isPhase2()) {
      // Phase 2 counts the last partial line and allocates three ints per line for phase 3.
      if (wid > 0) {
        idx++;
      }
      layoutinfo = new int[idx * 3];
    }
  }

  /**
   * The Render still open for merging with the next line; layoutX, layoutWidth and
   * layoutCursorWidth describe it.
   */
  Render currentRender;
  int layoutX;
  int layoutWidth;
  int layoutCursorWidth;

  private void addLay(int idx, LayoutCursor c, int start, int n, int xlen, int y, int wid) {
    int p = idx * 3;
    // Grows by doubling when phase 3 finds more lines than phase 2 counted.
    if (p + 3 > layoutinfo.length) {
      int[] a = layoutinfo;
      layoutinfo = new int[layoutinfo.length * 2];
      System.arraycopy(a, 0, layoutinfo, 0, a.length);
    }
    layoutinfo[p] = start;
    layoutinfo[p + 1] = n;
    layoutinfo[p + 2] = wid;

    int x = xlen + c.xoff;
    y += c.yoff;
    // Consecutive lines at the same x and cursor width share one Render, which takes the widest
    // line's width and stays at the first line's y.
    if (currentRender != null && layoutX == x && layoutCursorWidth == c.width) {
      y = currentRender.getY();
      currentRender.len += 1;
      if (layoutWidth < wid) {
        layoutWidth = wid;
      }
    }
    else {
      if (currentRender != null) {
        c.addVis(currentRender);
      }
      layoutX = x;
      layoutCursorWidth = c.width;
      layoutWidth = wid;

      currentRender = new Render(this);
      texts.addElement(currentRender);
      currentRender.start = idx;
      currentRender.len = 1;

      currentRender.setFont(c.font);
      currentRender.setForeground(c.fgclr);

      if (c.anchor != null) {
        currentRender.addMouseListener(this);
        currentRender.setCursor(Anchor.anchorCursor);
      }
    }
    // Height covers all merged lines; for example, three lines at font height 14 give 42.
    currentRender.setBounds(x, y,
                            layoutWidth,
                            c.fontmetrics.getHeight() * currentRender.len);
    // Only when halign is 1 does the Render stay open for merging; otherwise each line gets its
    // own component at once.
    if (c.halign != 1) {
      c.addVis(currentRender);
      currentRender = null;
    }
  }

  public void unlayout() {
  }

  public void mousePressed(MouseEvent mev) {
    highlight();
  }

  public void mouseReleased(MouseEvent mev) {
  }

  /**
   * The listener is only added to Renders made inside an anchor, and layout sets anchor in that
   * case.
   */
  public void mouseClicked(MouseEvent mev) {
    anchor.mouseClicked(mev);
  }

  public void mouseEntered(MouseEvent mev) {
  }

  public void mouseExited(MouseEvent mev) {
  }

  public void setData(String data)
      throws DOMException {
    // Each mutator marks the text changed before updating it and then asks the parent to redraw.
    changed = true;
    super.setData(data);
    redraw();
  }

  public void replaceData(int offset, int count, String data)
      throws DOMException {
    changed = true;
    super.replaceData(offset, count, data);
    redraw();
  }

  public void deleteData(int offset, int count)
      throws DOMException {
    changed = true;
    super.deleteData(offset, count);
    redraw();
  }

  public void insertData(int offset, String data)
      throws DOMException {
    changed = true;
    super.insertData(offset, data);
    redraw();
  }

  public void appendData(char[] chars, int offset, int length)
      throws DOMException {
    changed = true;
    super.appendData(chars, offset, length);
    redraw();
  }

  public void appendData(String data)
      throws DOMException {
    changed = true;
    super.appendData(data);
    redraw();
  }

  private void highlight() {
    // Paints each Render directly, with the active-link colour set on its Graphics; a Render not
    // yet displayed has no Graphics and is only reported.
    for (int i = texts.size() - 1; i >= 0; i--) {
      Component t = (Component) texts.elementAt(i);
      Graphics g = t.getGraphics();
      if (g != null) {
        g.setColor(alink);
        t.paint(g);
        g.dispose();
      }
      else {
        Logger.status("Could not get graphics to highlight text in Text.highlight()");
      }
    }
  }

  private void redraw() {
    // The parent must be a ViewElement; a detached node is not redrawn.
    ViewElement pv
        = (ViewElement) getParentNode();
    if (pv != null) {
      pv.redraw(true);
    }
  }
}
