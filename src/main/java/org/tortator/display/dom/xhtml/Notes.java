/*
 * Renders a list of link elements as a full-width table with one row per node, replacing whatever
 * children this element had. Each link's show value picks what goes in its cell: an iframe filled
 * with a page fetched through a URL viewer service, or an anchor that displays its own href. The
 * viewer service is looked up on the first embedded link and, once found, reused for the rest of
 * that call.
 */
package org.tortator.display.dom.xhtml;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.tortator.core.dom.XLink;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.services.SimpleServiceQuery;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.display.dom.ViewElement;
import org.tortator.services.IURLViewer;

public class Notes extends ViewElement {
   private static final SimpleServiceQuery query = new SimpleServiceQuery(IURLViewer.INTERFACE);
   public void watch(NodeList nl) {
      // Old rows are cleared before the length check, so an empty list leaves this element empty
      // and skips the redraw.
      DOMUtils.removeChildNodes(this);
      if(nl.getLength() > 0) {
         Document document = getOwnerDocument();
         Element table = document.createElement("table");
         table.setAttribute("width", "100%");
         String style = getAttributeNS("http://tortator.org/ns/2001", "style");
         IURLViewer viewer = null;
         for(int i=0; i<nl.getLength(); i++) {
            try {
               Element linkElement = (Element)nl.item(i);
               String show = XLink.getShow(linkElement);
               String href = XLink.getHref(linkElement);
               Node tr = document.createElement("tr");
               Element td = document.createElement("td");
               // Every cell copies this element's style attribute, so all rows share one style.
               if(style != null)
                  td.setAttributeNS("http://tortator.org/ns/2001", "style", style);
               tr.appendChild(td);
               if(show == "embed") {
                  // set up iframe to load source from URI
                  Element e = document.createElement("iframe");
                  e.setAttribute("width", "100%");
                 
                  // get a page from URL and make iframe's document
                  if(viewer == null)
                     viewer = (IURLViewer)ServiceLocator.findService(query);
                  // Without a viewer the cell stays empty, but the row is still added below.
                  if(viewer != null) {
                     try {
                        ((DocumentViewer)e).setDocument(viewer.getPage(href));
                        td.appendChild(e);
                     } catch(IOException ex) {
                        // A failed fetch is logged and leaves this cell empty, and the loop moves
                        // on to the next link.
                        Logger.log(this, ex);
                     }
                  }
               } else if(show == "replace" || show == "new") {
                  Element a = document.createElement("a");
                  a.setAttribute("href", XLink.getHref(linkElement));
                  a.appendChild(document.createTextNode(XLink.getHref(linkElement)));
                  td.appendChild(a);
               }
               // Rows whose show value matches neither branch are still added, with an empty cell.
               table.appendChild(tr);
            } catch(ClassCastException ex) {
               // A failed cast skips the whole row because the append above is never reached,
               // while the other nodes are still shown.
               Logger.log(this, "Node "+nl.item(i)+" in watched nodelist is not an Element");
            }
         }
         appendChild(table);
         redraw(true);
      }
   }
}
