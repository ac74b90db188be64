/*
 * Handles image content. It advertises a "contenthandler" functionality for a fixed set of image
 * MIME types and file extensions. It decodes a content element's bytes into an AWT Image, and it
 * wraps the element's URL in a minimal XHTML page for viewing. getDocument delegates to
 * getViewableDocument, so both return the same wrapper page, and escape keeps the URL from
 * breaking that markup.
 */
package org.tortator.images.content;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Document;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.IDocumentBuilder;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.display.dom.IImageBuilder;
import org.tortator.display.dom.IViewableDocumentBuilder;

public class Images implements IViewableDocumentBuilder, IDocumentBuilder, IImageBuilder {

  public void init(Document doc) {
  }

  public String[] getFunctionalities(){
    return new String[] { "contenthandler" };
  }

  public String[] getInterfaces(String functionality){
    if (functionality.equals("contenthandler")) {
      return new String[] { IViewableDocumentBuilder.INTERFACE, IDocumentBuilder.INTERFACE, IImageBuilder.INTERFACE };
    }
    // Any functionality other than "contenthandler" gets null rather than an empty array.
    return null;
  }

  public String[] getFeatures(String functionality){
    if (functionality.equals("contenthandler")) {
      // Features are flat key/value pairs. Each even index holds a key ("mimetype" or "extension")
      // and the next index holds its value, so "jpg" appears as the value after an "extension"
      // key.
      return new String[] { 
	"mimetype", "image/gif",
	"mimetype", "image/jpeg",
	"mimetype", "image/png",
	"mimetype", "image/tiff",
	"mimetype", "image/x-xbitmap",
	"extension", "gif",
	"extension", "jpeg",
	"extension", "jpg",
	"extension", "jpe",
	"extension", "png",
	"extension", "tiff",
	"extension", "tif",
	"extension", "xbm"
      };
    }
    return null;
  }

  public String[] getInformation(){
    return null;
  }

  public Image getImage(ContentElement ce) throws IOException{
    InputStream in = ce.getInputStream();
    int length = ce.getContentLength();
    byte[] imgdata;
    // With a known length, bytes go straight into an exact-size array. read may return fewer bytes
    // than asked, so the loop advances pos and shrinks length until both are settled or the stream
    // ends; on an early end the tail stays zero.
    if (length > 0) {
      imgdata = new byte[length];
      int pos = 0;
      while (length > 0){
 	int n = in.read(imgdata, pos, length);
        if (n == -1) {
          break;
        }
        pos += n;
        length -= n;
      }
    } else {
      // With a zero or negative length, the stream is copied in 1024-byte chunks until read
      // returns -1.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      while (true) {
        int n = in.read(buffer);
        if (n == -1) {
          break;
        }
        out.write(buffer, 0, n);
      }
      out.flush();
      imgdata = out.toByteArray();
    }
    Image img = Toolkit.getDefaultToolkit().createImage(imgdata);
    in.close();
    return img;
  }

  public XDocument getViewableDocument(ContentElement ce) throws IOException{
    String url = ce.getURL().toString();
    String escaped = escape(url);
    StringBuffer sb = new StringBuffer();
    // The same escaped URL serves as title text and as the single-quoted src attribute, which is
    // why escape also converts apostrophes.
    sb.append("<html xmlns='http://www.w3.org/1999/xhtml'><head><title>")
      .append(escaped)
      .append("</title></head><body><img src='")
      .append(escaped)
      .append("' /></body></html>");
    return DOMlet.create(sb.toString().toCharArray(), url);
  }

  public XDocument getDocument(ContentElement ce) throws IOException {
    return getViewableDocument(ce);
  }

  // Escapes XML markup characters so the URL can be placed in text and attribute values.
  private static String escape(String s) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '\'': sb.append("&apos;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

}
