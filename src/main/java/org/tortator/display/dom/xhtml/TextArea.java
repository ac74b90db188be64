/*
 * Represents an XHTML textarea element as a DOM node backed by an AWT text area held in vis.
 * setAttributeNS parses attributes into fields, and makeVis later reads those fields to build the
 * component, so sizing and scrollbar attributes must arrive before it is built. Reading accessors
 * return empty or zero results while no component exists. The form methods report the current text
 * and restore the text captured at build time.
 */
package org.tortator.display.dom.xhtml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.core.util.XMLWriter;
import org.tortator.display.dom.ViewElement;

public class TextArea extends ViewElement implements FormElement {
  public static class BorderTextArea extends java.awt.TextArea {
    private final TextArea owner;
    BorderTextArea (TextArea owner,String txt, int rows, int cols,
                 int scrollbars) {
      super(txt,rows,cols,scrollbars);
      this.owner = owner;
    }
  }
  int cols = 20;
  int rows = 3;
  int border = 1;

  int scrollbars = java.awt.TextArea.SCROLLBARS_VERTICAL_ONLY;
  boolean editable = true;
  boolean enabled = true;
  String defaultValue = "";

  public Node cloneNode (boolean deep) {
    // The clone returned by super receives this element's size, border and scrollbar settings.
    TextArea tA = (TextArea) super.cloneNode(deep);
    tA.cols = this.cols;
    tA.rows = this.rows;
    tA.border = this.border;
    tA.scrollbars = this.scrollbars;
    return tA;
  }
  protected void makeVis() {
      // The component starts with null text and takes the current rows, cols and scrollbars
      // fields; the text is filled in below.
      this.vis = new java.awt.TextArea(null, this.rows, this.cols, this.scrollbars);
		((java.awt.TextArea)this.vis).setEditable(this.editable);
		((java.awt.TextArea)this.vis).setEnabled(this.enabled);
    // the first text child becomes the default value
		Node child = getFirstChild();
		// Only a Text first child counts; otherwise defaultValue keeps its previous value, which
		// is empty at first.
		if (child instanceof Text) {
      this.defaultValue = ((Text)child).getData();
			((java.awt.TextArea)this.vis).setText(this.defaultValue);
		}
  }

	public String getText() {
    // Before the component exists, this returns an empty string instead of failing on the cast.
    if (this.vis == null) return "";
		return ((java.awt.TextArea)this.vis).getText();
	}

	public int getSelectionStart() {
    if (this.vis == null) return 0;
		return ((java.awt.TextArea)this.vis).getSelectionStart();
	}

	public int getSelectionEnd() {
    if (this.vis == null) return 0;
		return ((java.awt.TextArea)this.vis).getSelectionEnd();
	}

	public int getCaretPosition() {
    if (this.vis == null) return 0;
		return ((java.awt.TextArea)this.vis).getCaretPosition();
	}

	public void setCaretPosition(int pos) {
    if (this.vis != null) ((java.awt.TextArea)this.vis).setCaretPosition(pos);
	}

  public void setAttributeNS (String nsURI, String qualifiedName,
                              String value) {
    String name = ViewElement.getLocalName(qualifiedName);
    if (name.equalsIgnoreCase("text")) {
      this.setText(value);
    } else if (name.equalsIgnoreCase("cols"))   {
      // A bad number such as cols="abc" is logged, and the earlier value (20 by default) is kept.
      try {
        this.cols = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        Logger.log(this,e);
      }
    } else if (name.equalsIgnoreCase("rows"))   {
      try {
        this.rows = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        Logger.log(this,e);
      }
    } else if (name.equalsIgnoreCase("scrollbars"))   {
      // Matching ignores case, and any other value leaves the scrollbar mode unchanged.
      if      (value.equalsIgnoreCase("both")) {
                this.scrollbars = java.awt.TextArea.SCROLLBARS_BOTH;
      } else if (value.equalsIgnoreCase("vertical")) {
                this.scrollbars = java.awt.TextArea.SCROLLBARS_VERTICAL_ONLY;
      } else if (value.equalsIgnoreCase("horizontal")) {
                this.scrollbars = java.awt.TextArea.SCROLLBARS_HORIZONTAL_ONLY;
      } else if (value.equalsIgnoreCase("none")) {
                this.scrollbars = java.awt.TextArea.SCROLLBARS_NONE;
      }
    } else if (name.equalsIgnoreCase("border"))   {
      try {
        this.border = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        Logger.log(this,e);
      }
    } else if (name.equalsIgnoreCase("readonly")) {
      // Any value other than readonly or true, including an empty one, makes the area editable
      // again.
      if ("readonly".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
        this.editable = false;
      } else {
        this.editable = true;
      }
    } else if (name.equalsIgnoreCase("disabled")) {
      if ("disabled".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)) {
        this.enabled = false;
      } else {
        this.enabled = true;
      }
    }
    // Every attribute, whether handled here or not, is also passed on to the parent class.
    super.setAttributeNS(nsURI, qualifiedName, value);
  }

	public void setText (String text) {
		if (text != null) {
			((java.awt.TextArea)this.getVis()).setText(text);
		}
	}

	public void watch (NodeList arg) {
		// Only the text content of the first node is used; an empty list is logged together with
		// this element's xpath attribute.
		if (arg.getLength() > 0) {
			String text = DOMUtils.getTextContent(arg.item(0));
			if (text != null) {
				this.setText(text);
			} else {
        Logger.log(this,"watch: null text for arg.item (0)  = " +
                        XMLWriter.getXML(arg.item(0)));
      }
		} else {
			Logger.log(this,"Nothing to watch for: " +
                this.getAttributeNS("http://tortator.org/ns/2001","xpath"));
		}
	}

  public String getFormValue () {
    // A disabled area yields null rather than its text.
    if (!this.enabled) return null;
    return this.getText();
  }

  public void resetValue () {
    // Restores the text captured in makeVis, or an empty string if no Text child was found.
    this.setText(this.defaultValue);
  }
}
