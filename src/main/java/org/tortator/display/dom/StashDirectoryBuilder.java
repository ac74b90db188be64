/*
 * Renders a directory content element as an XHTML listing page, registered as a contenthandler for
 * mimetype application/x-stashdir. getViewableDocument parses the markup string built by
 * buildIndex into a DOMlet whose base is the directory's URL. buildIndex writes a heading, an
 * optional link to the parent directory, and one linked entry per child. Each entry gets an icon
 * from IconManager, and every URL written into the markup passes through escapeMarkup.
 */
package org.tortator.display.dom;

import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.tortator.core.content.ContentElement;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.display.IconManager;

/**
 * A builder for directory viewers
 */
public class StashDirectoryBuilder implements IViewableDocumentBuilder {
  
  public StashDirectoryBuilder() {
    
  }
  
  
  /**
   * getFunctionalities()
   * @see org.tortator.core.services.IService#getFunctionalities()
   */
  public String[] getFunctionalities() {
    return new String[] {
      "contenthandler"
    };
  }
  
  
  /**
   * getInterfaces()
   * @see org.tortator.core.services.IService#getInterfaces(java.lang.String)
   */
  public String[] getInterfaces(String functionality) {
    if (functionality.equals("contenthandler"))
      return new String[] { IViewableDocumentBuilder.INTERFACE };
    else return null;
  }
  
  
  /**
   * getFeatures()
   * @see org.tortator.core.services.IService#getFeatures(java.lang.String)
   */
  public String[] getFeatures(String functionality) {
    if (functionality.equals("contenthandler"))
      return new String[] {
        "mimetype", "application/x-stashdir",
      };
    else return null;
  }

  /**
   * getInformation()
   * @see org.tortator.core.services.IService#getInformation()
   */
  public String[] getInformation() {
    return null;
  }

  /* (non-Javadoc)
   * @see org.tortator.core.content.IViewableDocumentBuilder#getViewableDocument(org.tortator.core.content.ContentElement)
   */
  public XDocument getViewableDocument(ContentElement src) throws IOException {
    // The directory URL is given as the document's base, the same way plain builds its page.
    return DOMlet.create(buildIndex(src).toCharArray(), src.getURL());
  }

  
  /**
   * Builds an HTML document representing the directory's children
   * @param content the directory
   * @return the HTML representation of the directory's children
   * @throws java.io.IOException if a child's icon cannot be resolved
   */
  protected String buildIndex(ContentElement content) throws IOException {
    // Each child must be a ContentElement, or the cast throws.
    Node parent = content.getParentNode();
    // A parent that is not a ContentElement, for example the document root, yields no "up" link.
    if (!(parent instanceof ContentElement))
      parent = null;
    NodeList children = content.getChildNodes();
    String directoryName = content.getURL().toString();

    StringBuffer buf = new StringBuffer();
    buf.append("<html xmlns='").append("http://www.w3.org/1999/xhtml").append("'><head><title>&nbsp;")
            .append(escapeMarkup(directoryName)).append("</title></head><body>");
    
    buf.append("<b>&nbsp;Directory listing of ").append(escapeMarkup(directoryName)).append("</b>");
    if (parent != null) {
        // The parent is printed to standard output each time an up link is written.
        System.out.println(parent);
        buf.append("<br /><a href='")
           .append(escapeMarkup(((ContentElement)parent).getURL().toString()))
           .append("'>&nbsp;up to a higher level directory</a>");
    }
    
    // Each entry links to the child's full URL, and its label is that URL minus the directory
    // URL's length: directory "file:/a/" and child "file:/a/b.txt" give the label "b.txt".
    for (int ii = 0; ii < children.getLength(); ii++) {
      ContentElement child = (ContentElement)children.item(ii);
      String fileName = child.getURL().toString();
      // IconManager tries IconResolver services, then icons set for the mimetype or suffix, then
      // the default file icon.
      URL icon = IconManager.getIconURL(child);
      buf.append("<br /><a href='").append(escapeMarkup(fileName))
         .append("'> <img src='")
         .append(escapeMarkup(icon.toString()))
         .append("' border='0' />&nbsp;")
         .append(escapeMarkup(fileName.substring(
                    content.getURL().toString().length())))
         .append("</a>"); 
    }
    
    buf.append("</body></html>");
    
    return buf.toString();
  }


  /**
   * The apostrophe case matters here because href and src are single-quoted, so a ' in a URL would
   * otherwise end the attribute early.
   */
  private static String escapeMarkup(String text) {
    StringBuffer out = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }


  /**
   * The descriptor is ignored, and the builder keeps no state.
   */
  public void init(Document descriptor) {
    
  }

  
}
