package org.tortator.mime;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
* This class represents a MIME part in a multipart structure...
* For ease of use in the Multipart class, this object knows
* about its parent multipart.
*
*/
public class BodyPart extends Entity
{
  /**
   * Set by Multipart.addBodyPart. A part added to two multiparts keeps only the last one as its
   * parent.
   */
  Multipart parent = null;

  public Multipart getParent()
  {
    return this.parent;
  }

  public void setParent(Multipart parent)
  {
    this.parent = parent;
  }

  /**
  * Blank BodyPart constructor.
  */
  public BodyPart ()
  {
    super();
  }

  /**
  * Create a BodyPart object from a String.
  * <p>
  * Header NOT MIME or RFC822 encoded MUST have a Content-Length header
  *
  * @param in - the input string to be parsed.
  */
  public BodyPart (String in) throws IOException
  {
    super();

    ByteArrayInputStream bis = new ByteArrayInputStream(in.getBytes(ISO_8859_1));
    BufferedReader bReader = parseHeader(new BufferedReader(new InputStreamReader(bis, ISO_8859_1)));

    // A missing or non-numeric Content-Length throws NumberFormatException here, because getHeader
    // returns null or the raw text.
    int length = new Integer (this.getHeader("Content-Length")).intValue();
    System.err.println("BodyPart(): body length = [" +length+ "]");
    if (length < 0)
      throw new IOException("Invalid Content-Length [" + length + "]");
    // The buffer is never larger than the input, so an oversized Content-Length cannot force a
    // large allocation. A single read may fill less than the buffer.
    char[] buffer = new char[Math.min(length, in.length())];
    int c = bReader.read(buffer, 0, buffer.length);
    System.err.println("BodyPart(): body read = [" +c+ "]");
    setBody(new String(buffer, 0, Math.max(c, 0)));
  }

}
