/*
 * Turns a text/plain content element into a viewable XHTML page that shows the file verbatim
 * inside a pre element. The service methods register the class as a contenthandler for mimetype
 * text/plain, offering only the IViewableDocumentBuilder interface. getViewableDocument first
 * parses a fixed skeleton whose title is the source URL passed through escapeMarkup. It then reads
 * the whole source into a string and places that text into the skeleton's pre node.
 */
package org.tortator.content.text;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.tortator.core.content.ContentElement;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.IViewableDocumentBuilder;

/**
 * A document handler for plain text documents
 */
public class plain implements IViewableDocumentBuilder {
  /**
   * The descriptor is ignored, so the builder holds no state between calls.
   */
  public void init(Document descriptor) {
    // nothing yet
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
    // Any functionality other than "contenthandler" gets null, as in getFeatures below.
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
          "mimetype", "text/plain",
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
  

  /* (non-Javadoc)
   * @see org.tortator.core.content.IViewableDocumentBuilder#getViewableDocument(org.tortator.core.content.ContentElement)
   */
  public XDocument getViewableDocument(ContentElement source) throws IOException {
    URL sourceURL = source.getURL();
    // The URL is escaped because it lands inside markup; String.valueOf turns a null URL into the
    // title "null".
    String buffer = "<html xmlns=\"http://www.w3.org/1999/xhtml\""+
                     "><head><title>"+escapeMarkup(String.valueOf(sourceURL))+"</title></head>"+
                     "<body><pre></pre></body></html>";
    DOMlet viewer = DOMlet.create(buffer.toCharArray(), sourceURL);
    // InputStreamReader without a charset decodes with the platform default encoding.
    BufferedReader source_reader = new BufferedReader(new InputStreamReader(source.getInputStream()));
    StringWriter dest_writer = new StringWriter();
    
    try {
      // readLine drops line terminators, so each line is rejoined with "\n": "a\r\nb" becomes
      // "a\nb\n", and a last line with no terminator still gains one.
      for (String line; (line = source_reader.readLine()) != null; ) {
        dest_writer.write(line);
        dest_writer.write("\n");
      }
      
      // The text goes into the already parsed pre node rather than into buffer, which is why only
      // the title needed escapeMarkup.
      Node pre = XPath.findFirstNode(viewer,"xhtml:html/xhtml:body/xhtml:pre");
      DOMUtils.setTextContent(pre, dest_writer.toString());
      
    } finally {
      // The finally block closes the reader even when reading or the node lookup throws.
      source_reader.close();
      dest_writer.close();
    }
    return viewer;
  }


  /**
   * Escapes the five XML special characters, so a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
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
}
