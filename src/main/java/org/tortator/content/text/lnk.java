package org.tortator.content.text;

import java.io.IOException;
import java.net.URL;

import org.tortator.core.content.ContentCache;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.ContentType;
import org.tortator.core.content.IDocumentBuilder;
import org.tortator.core.content.text.xml;
import org.tortator.core.dom.XDocument;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.services.SimpleServiceQuery;
import org.tortator.core.util.Logger;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathParser;
import org.tortator.display.IconManager;
import org.tortator.display.dom.IViewableDocumentBuilder;

/**
 * This is a handler for links (.lnk) to other files. When viewed as a <code>XDocument</code>
 * or a <code>ContentElement</code>, it returns the viewable document of
 * the linked file.
 */
public class lnk extends xml {
  /**
   * XPath to the src attribute of the root lnk element, which names the link target.
   */
  private static final XPath LNK_SRC_PATH =
    XPathParser.singleton.parse("lnk/@src");

  public lnk() {
  }
  
  
  /**
   * getFeatures()
   * @see org.tortator.core.services.IService#getFeatures(java.lang.String)
   */
  public String[] getFeatures(String type) {
    // The same features are declared for both roles, so an IconResolver query for this mimetype
    // also selects this handler.
    if (type.equals("contenthandler") || type.equals("IconResolver")) {
      return new String[] {
        "extension", "lnk",
        "mimetype", "text/vnd.tvt.lnk"
      };
    }
    else return null;
  }
  
 
   
  /**
   * Returns the viewable document for the source file pointed to by <code>src</code>
   */
  public XDocument getViewableDocument(ContentElement src) throws IOException {
    // Everything below works on the linked file, not on the .lnk file. A null target or a missing
    // text/xml builder yields null.
    src = getRedirectedContent(src);
    if (src==null) return null;
    IViewableDocumentBuilder builder = (IViewableDocumentBuilder)src.getType().getService(IViewableDocumentBuilder.INTERFACE);
    if (builder==null) {
      Logger.log(this,"getViewableDocument: no viewable document builder service found for "+src.getURL());
      return null;
    }
    return builder.getViewableDocument(src);
  }
  
  
  /**
   * Returns the document of the source file pointed to by <code>src</code>
   */
  public XDocument getDocument(ContentElement src) throws IOException {
    src = getRedirectedContent(src);
    if (src==null) return null;
    IDocumentBuilder builder = (IDocumentBuilder)src.getType().getService(IDocumentBuilder.INTERFACE);
    return builder==null ? null : builder.getDocument(src);
  }

  public URL getIconURL(ContentElement content) throws IOException {
    // A link is shown with the icon of the file it points to.
    content = getRedirectedContent(content);
    return IconManager.getIconURL(content);
  }
  
    
  
  public URL getIcon(ContentType contentType) {
    return null;
  }
  
  
  /**
   * Returns the contentElement pointed by the "src" attribute
   */
  private ContentElement getRedirectedContent(ContentElement content) throws IOException {
    // The .lnk file is parsed by whichever service is registered for text/xml, not by this class.
    SimpleServiceQuery query = new SimpleServiceQuery("contenthandler", IDocumentBuilder.INTERFACE);
    query.addFeature("mimetype","text/xml");
    IDocumentBuilder builtin = (IDocumentBuilder)ServiceLocator.findService(query);
    if (builtin==null) return null;
    XDocument doc = builtin.getDocument(content);
    String src = XPath.findString(doc, LNK_SRC_PATH);
    return ContentCache.fetch(src);
  }

  
  
}
