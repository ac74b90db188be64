/*
 * Form field element whose displayed text follows a watched node and whose form value comes from
 * its value attribute. The value attribute is mirrored into a separate text node, which is laid
 * out ahead of the element's children and read back by getFormValue.
 */
package org.tortator.display.dom.xhtml;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.LayoutCursor;
import org.tortator.display.dom.ViewElement;
import org.tortator.display.dom.Viewable;

public class TextElement extends ViewElement implements FormElement {
   private Text value;

   protected void layoutChildren(LayoutCursor cursor) {
      // The value node is laid out before the regular children so it comes first in the layout.
      if(value != null) {
         ((Viewable)value).layout(cursor);
      }
      super.layoutChildren(cursor);
   }
   public void setAttributeNS(String namespace, String qName, String attribute) {
      String localName = getLocalName(qName);
      super.setAttributeNS(namespace, qName, attribute);
      // the "value" attribute is kept as a separate text node used as the form value
      if(localName.equals("value")) {
         // The text node is created once and then updated in place, so later layouts keep using
         // the same node.
         if(value == null) 
            value = getOwnerDocument().createTextNode(attribute);
         else
            value.setNodeValue(attribute);
         redraw(true);
      }
   }
   public void watch(NodeList nl) {
      super.watch(nl);
      Node data;
      // A NodeList that is itself a Node is used whole; otherwise only its first item is read and
      // the rest are ignored.
      if(nl instanceof Node)
         data = (Node)nl;
      else {
         if(nl.getLength() > 0)
            data = nl.item(0);
         else {
            Logger.log(this, "arg is a NodeList of length: "+nl.getLength());
            Logger.log(this, "local name: "+getLocalName());
            // An empty list returns before the redraw, which leaves the current text unchanged.
            return;
         }
      }
      if(data != null) {
         String bannerAttribute = getAttributeNS("http://tortator.org/ns/2001", "banner");
         String text = null;
         // With a banner attribute the text comes from DOMUtils.getBanner using that attribute's
         // value; otherwise the node's plain text content is used.
         if(bannerAttribute != null)
            text = DOMUtils.getBanner(data, bannerAttribute);
         else
            text = DOMUtils.getTextContent(data);
         if(text != null) {
            DOMUtils.setTextContent(this, text);
         } else 
            Logger.log(this, "watch: value is null for data = "+data);
      }
      redraw(true);
   }
   public String getFormValue() {
      // Until a value attribute is set, the form value is the empty string rather than null.
      if(value == null) return "";
      return value.getNodeValue();
   }
   public String getText() {
      return null;
   }
   public XPath getXPath() {
      return null;
   }
   public String getBanner() {
      return getNodeName();
   }
   public void resetValue() {
   }
}
