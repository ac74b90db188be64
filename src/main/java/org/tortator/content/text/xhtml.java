package org.tortator.content.text;

import java.io.IOException;

import org.w3c.dom.Document;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.IDocumentBuilder;
import org.tortator.core.dom.XDocument;
import org.tortator.display.dom.IViewableDocumentBuilder;

/**
 * Builds a document DOM for xhtml contents (XML/XHTML namespace)
 * by parsing the textual contents of the document.
 */
public class xhtml implements IViewableDocumentBuilder {

  /** Constructor */
  public xhtml() {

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
    // doctypeNameNS pairs the XHTML namespace with the root element name html, joined by '^'.
    // Documents matched that way are handled here as well as .xhtml files.
    if (functionality.equals("contenthandler"))
      return new String[] {
          "extension", "xhtml",
          "doctypeNameNS", "http://www.w3.org/1999/xhtml^html"
        };
    else return null;
  }


  /**
   * Returns null
   * @see org.tortator.core.services.IService#getInformation()
   */
  public String[] getInformation() {
    return null;
  }
  

  /**
   * Returns the document built by the content type's document builder
   * @param src the content to build the document from
   * @return the document, or null if the content type has no document builder
   * @throws java.io.IOException if the content cannot be read
   */
  public XDocument getViewableDocument(ContentElement src) throws IOException {
    // The document built by the content type's own builder is shown as is, with no wrapping.
    IDocumentBuilder builder = (IDocumentBuilder)src.getType().getService(IDocumentBuilder.INTERFACE);
    if (builder==null) return null;
    return builder.getDocument(src);
  }
  
  public void init(Document descriptor) {
    
  }

}
