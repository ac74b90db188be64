/*
 * Holds a table row's background colour and its horizontal and vertical alignment, parsed through
 * Emphasis as the attributes are set; every attribute is also passed on to the superclass.
 */
package org.tortator.display.dom.xhtml;

import java.awt.Color;

import org.w3c.dom.Node;

public class TableRow extends org.tortator.display.dom.ViewElement {
  Color bgcolor;
  int align = 0;
  int valign = 0;

  public void setAttributeNS(String ns, String name, String val) {
    String localName = getLocalName(name);
    if ("bgcolor".equalsIgnoreCase(localName)) {
      bgcolor = Emphasis.getColor(val, null);
    }
    else if ("align".equalsIgnoreCase(localName)) {
      align = Emphasis.getAlign(val, align);
    }
    else if ("valign".equalsIgnoreCase(localName)) {
      valign = Emphasis.getAlign(val, valign);
    }
    super.setAttributeNS(ns, name, val);
  }

  public String toString() {
    return this.getClass().getName();
  }


  public Node cloneNode(boolean deep)  {
    TableRow copy = (TableRow)super.cloneNode(deep);
    // Copies the three parsed attribute values onto the clone.
    copy.bgcolor = this.bgcolor;
    copy.align = this.align;
    copy.valign = this.valign;
    return(copy);
  }
}
