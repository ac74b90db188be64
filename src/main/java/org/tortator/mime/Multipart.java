package org.tortator.mime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import org.tortator.core.dom.DOMlet;

/**
* This class models a MultiPart MIME structure. Create the Multipart
* and add Body Parts
*/

public class Multipart extends BodyPart
{
  /**
   * One generator is shared by all instances and threads.
   */
  static Random rand = new Random();

  public static final String HTTP_200_HEADER  = "HTTP/1.0 200 OK";
  public static final String HTTP_500_HEADER  = "HTTP/1.0 500";
  public static final String HTTP_SOAP_HEADER = "POST /soap/servlet/rpcrouter HTTP/1.0";

  String subtype; // subtype of multipart: mixed, related, etc.
  String boundary; // boundary delimiter
  Vector bodyParts;

  /**
   * This add a body part to this multipart container.
   * @param part is the BodyPart to be added.
   */
  public void addBodyPart(BodyPart part)
  {
    // The parent is set before insertion, so every part in bodyParts has this multipart as its
    // parent.
    part.setParent(this);
    bodyParts.addElement(part);
  }

  /**
   * This gets the number of body parts in this container.
   * @returns int - a count of the body parts.
   */
  public int getBodyPartCount()
  {
    return bodyParts.size();
  }

  /**
   * This method gets a body part by its sequental index.
   * It can be used for normal iteration for the object.
   * <p>NOTE: Beware of Reader/Writer issues. This call returns a
   * shared bodypart object, that is NOT synchronized. It is up
   * to the caller to synchronize access to this method to ensure
   * integrity of the bodypart body. If no structural changes are made
   * to the body, no synchronization is necessary.
   * @param index - Index into the body part Vector.
   */
  public BodyPart getBodyPart(int index)
  {
    // A negative index is not caught here and makes Vector.elementAt throw.
    if (bodyParts.size() <= index) return null;
    return (BodyPart)bodyParts.elementAt(index);
  }

  /**
   * This method gets a body part by its contentID. This is used
   * when one body part needs to reference another.
   * <p>NOTE: Beware of Reader/Writer issues. This call returns a
   * shared bodypart object, that is NOT synchronized. It is up
   * to the caller to synchronize access to this method to ensure
   * integrity of the bodypart body. If no structural changes are made
   * to the body, no synchronization is necessary.
   * @param contentID - the Content-ID of the body part you want.
   * @returns BodyPart - the BodyPart object with the given Content-ID.
   */
  public BodyPart getBodyPart(String contentID)
  {
    int size = bodyParts.size();

    for (int i = 0; i < size; i++)
    {
      BodyPart part = (BodyPart)bodyParts.elementAt(i);
      String cID = part.getHeader("Content-ID");
      // Returns the first match. contentID must not be null, and parts without a Content-ID never
      // match.
      if (contentID.equals(cID)) return part;
    }
    return null;
  }


  /**
  * This returns the boundary.
  */
  public String getBoundary() { return boundary; }
  /**
   * Only the field changes. The boundary parameter written into the Content-Type header at
   * construction stays as it was.
   */
  public void setBoundary(String boundary) { this.boundary = boundary; }


  public int getPayloadLength() throws java.io.IOException
  {
    // This counts characters (one a byte) of the parts section only, excluding this entity's own headers and
    // body.
    StringBuffer sb = new StringBuffer();
    int size = bodyParts.size();
    int i;
    // empty multipart body
    if (size == 0) return 0;
    // else
    String b = "--" + getBoundary();

    for (i=0; i<size; i++)
    {
      sb.append(b); sb.append(HARD_RETURN);
      sb.append(bodyParts.elementAt(i));
    }

    sb.append(HARD_RETURN);
    sb.append(b + "--");

    return sb.toString().length();
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(super.toString());
    // now do the parts
    int size = bodyParts.size();
    int i;

    if (size == 0) return sb.toString();

    // else
    String b = "--" + getBoundary();

    for (i=0; i<size; i++)
    {
      sb.append(b); sb.append(HARD_RETURN);
      sb.append(bodyParts.elementAt(i));
    }

    sb.append(HARD_RETURN);
    sb.append(b + "--");

    return sb.toString();
  }

  public static String createBoundary()
  {
    StringBuffer sb = new StringBuffer(24); // arb size we want to start with.
    sb.append("--=_Part_");
    // even positions are offset from 'a', odd positions from 'A'
    for (int i = 0; i < 15; i++)
    {
       if (i%2==0) sb.append((char)(rand.nextInt(26) + 'a'));
       else sb.append((char)(rand.nextInt(26) + 'A'));
    }

    return sb.toString();
  }

  /**
   * This method takes a MIME Multipart format InputStream, parses it and
   * converts each part to a distinct BodyPart object.
   * <p>NOTE: This uses a BUffered Reader and does not honor Content-Encoding.
   *
   * @param in - this is a MIME Multipart format InputStream.
   */
  private void parseInputStream(InputStream in)
    throws MultipartParsingException
  {
    InputStreamReader iReader = new InputStreamReader(in, java.nio.charset.StandardCharsets.ISO_8859_1);
    BufferedReader bReader = new BufferedReader(iReader);

    try
    {
      // check the header. Must be one of:
      // HTTP Successful response
      // HTTP Error response
      // POST Request

      String header = bReader.readLine();
      if (header == null) throw new MultipartParsingException("Empty message");
      // The first line must equal one of the two accepted lines exactly. Any line starting with
      // the 500 status is reported as an error response.
      if (!header.equals(HTTP_200_HEADER) && !header.equals(HTTP_SOAP_HEADER))
      {
        if (header.startsWith(HTTP_500_HEADER))
          throw new MultipartParsingException("ERROR RESPONSE: ["+header+"]");
        else
          throw new MultipartParsingException("Not a recognized header: ["+header+"]");
      }
      // The header is approved, now parse the Stream after the header...
      bReader = parseHeader(bReader);
      // A Content-Type of "text/xml" is a single body,
      // "multipart/related" is split into body parts.

      if (getHeader("Content-Type").startsWith("text/xml"))
      {
        // read the whole InputStream for the body
        int len = new Integer (getHeader("Content-Length")).intValue();
        setBody(readBody(bReader, len));
      }
      else if (getHeader("Content-Type").startsWith("multipart/related"))
      {
        // look for the part boundary
        String boundary = (String)getHeaderParameters("Content-Type").get("boundary");
        // Boundaries can be quoted
        if (boundary.startsWith("\"") && boundary.endsWith("\""))
        {
          boundary = boundary.substring(1, boundary.length()-1);
        }

        setBoundary(boundary);
        // read the whole InputStream for the body
        int len = new Integer (getHeader("Content-Length")).intValue();
        // now we have the body, let's parse out each body part.
        // base on the a Substring search for the boundary... Ugh!
        String bodyString = readBody(bReader, len);
        // Example with boundary xyz and body "--xyz\r\nA\r\n--xyz--". idx=0 equals last, so last
        // becomes 5. The next idx is 10, so part = "\r\nA\r\n", which is trimmed and parsed. last
        // then becomes 15, and no further match ends the loop.
        int idx = 0;
        int last = 0;
        while (idx != -1)
        {
          idx = bodyString.indexOf("--" +getBoundary(), last);
          // When idx equals last, the cursor already sits on a delimiter, and only the skip below
          // is applied.
          if (idx != last && idx != -1)
          {
            // idx should be where a BodyPart starts. Collect the body and
            // create the part
            String part = bodyString.substring(last, idx);
            // Each part is parsed by BodyPart(String), so every part must carry its own
            // Content-Length header.
            addBodyPart(new BodyPart(part.stripLeading())); // strip off the line break after the boundary
            last = idx;
          }
          // move to next part
          last += getBoundary().length();
          // Together with the boundary length, this moves the cursor just past "--" + boundary.
          last += 2; // for the leading "--"
        }
      }
      else
      {
        throw new MultipartParsingException("Unknown Content-Type ["+getHeader("Content-Type")+"]");
      }
    }
    catch (java.io.IOException io)
    {
      // Both I/O and number format failures are turned into parsing exceptions, so callers handle
      // a single type.
      throw new MultipartParsingException(io.getMessage());
    }
    catch (NumberFormatException nfe)
    {
      throw new MultipartParsingException(nfe.getMessage());
    }
  }

  private static String readBody(BufferedReader reader, int len)
    throws java.io.IOException, MultipartParsingException
  {
    if (len < 0)
      throw new MultipartParsingException("Invalid Content-Length ["+len+"]");
    StringBuffer sb = new StringBuffer();
    // Len counts bytes, each read as one ISO-8859-1 character. The buffer holds at most 8192 characters, and a len of 0
    // returns "" without reading.
    char[] buffer = new char[Math.min(len, 8192)];
    int remaining = len;
    while (remaining > 0)
    {
      int n = reader.read(buffer, 0, Math.min(remaining, buffer.length));
      // A stream shorter than len ends the read early, and the characters read so far are
      // returned.
      if (n == -1) break;
      sb.append(buffer, 0, n);
      remaining -= n;
    }
    return sb.toString();
  }

  /**
   * This method converts this Multipart to a DOMlet object.
   */
  public DOMlet toDOMlet ()
  {
    // use the first bodypart, or the whole body when there are no parts
    if (getBodyPartCount() == 0)
      return DOMlet.create(getBody(), "WholeResponse");

    return DOMlet.create(getBodyPart(0).getBody(), "WholeResponse");
  }


  /**
  * This method lets a caller create their own Multipart object.
  * After creating the object, other BodyParts can be added. After
  * the BodyParts are added the object can be converted to a
  * String with toString();
  * <p>
  * @param subtype - string for Content-Type header part. For instance,
  * the subtype for <code>multipart/related</code> would be
  * <code>related</code>
  * @param boundary - delmiter for multipart parsing.
  */
  public Multipart(String subtype, String boundary)
  {
    super();
    this.subtype = subtype;
    this.boundary = boundary;
    this.bodyParts = new Vector();
    // add the headers
    addHeader("Content-Type", "multipart/" +subtype);
    addParameter("Content-Type", "boundary", this.boundary);
  }

  /**
  * This is how Mime Multipart objects get created from
  * streams.
  * <p> Steps:
  * <ul>
  * <li>create a Multipart object. (this is a BodyPart)
  * <li>parse the multipart header for the Content-Type and
  * Content-Length headers and properties.
  * <li>set its boundary.
  * <li>Scan the InputStream for the given boundary.
  * <li>Parse the InputStream into discrete BodyPart objects.
  */
  public Multipart(InputStream in) throws MultipartParsingException
  {
    // call super() for consistency, but super() is actually
    // implicitly called now.
    super();
    // This must be created before parsing, because addBodyPart appends to it.
    this.bodyParts = new Vector();
    parseInputStream(in);
  }
}
