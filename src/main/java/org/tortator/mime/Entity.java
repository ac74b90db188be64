package org.tortator.mime;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
* This class represents a MIME formatted entity, header and body.
*/

public class Entity
{
  final static String HARD_RETURN = "\r\n";
  /**
   * Keys are case-sensitive. Adding a header again with the same name replaces the earlier value.
   */
  Hashtable headers     = new Hashtable(); // key = HeaderName, value = HeaderValue (string)
  Hashtable parameters  = new Hashtable(); // key = HeaderName, value = Hashtable
                                           // Hashtable key = Parameter name, value = parameter value
  BufferedInputStream body;
  String bodyString;

  /**
  * This method sets the InputStream that will make up the body of this entity.
  * @param in - InputStream to become the body.
  */
  public void setBody(InputStream in)
  {
    body = new BufferedInputStream (in);
  }

  /**
  * This method is provided as a convenience for text-based entities.
  * @param in - String to be set as the body of the entity.
  */
  public void setBody(String in)
  {
    body = new BufferedInputStream (new ByteArrayInputStream(in.getBytes(ISO_8859_1)));
  }

  /**
  * This method returns the InputStream for the body of the entity.
  */
  public BufferedInputStream getBody()
  {
    return body;
  }

  /**
  * This method will put a header in the header map.
  * Note that the value of the header is a String,
  * for headers that are more complex, we'll need to
  * go with another structure.
  * @param name is the name of the new Header.
  * @param value is the value of the new Header.
  */
  public void addHeader(String name, String value)
  {
    // A null value is stored as an empty string because Hashtable rejects null values.
    if (value != null)
      headers.put(name, value);
    else
      headers.put(name, "");
  }

  /**
  * Since GetHeader only returns a Header value, we need a separate
  * method to return the parameters associated with a Header.
  *
  * @param headerName - the name of the parameters you want to get.
  */
  public Hashtable getHeaderParameters(String headerName)
  {
    return (Hashtable)parameters.get(headerName);
  }

  /*
  * This method will return the Headervalue of a Header passed in
  * by its name.
  * @param name - Name of the Header that you want to search.
  */
  public String getHeader(String name)
  {
    return (String)headers.get(name);
  }


  /*
  * This method will look up a named header and return a parameter of that header.
  * <p> For instance, if an entity had a header like this:
  * <br>Item: color=Red;size=Large
  * <p>and you wanted to extract the value for the 'size' parameter of the
  * 'Item' header, you would call <code>getHeaderParameterValue("Item", "size") and
  * it would return "Large".
  * This is a flat API to the Hashtable structure.
  *
  * @param headerName - name of the header to look up.
  * @param parameterName - name of the parameter to return.
  */
  public String getHeaderParameterValue(String headerName, String parameterName)
  {
    // A header with no parameters gives null, as an absent parameter does.
    Hashtable t = (Hashtable)parameters.get(headerName);
    return t == null ? null : (String) t.get(parameterName);
  }

  /**
   * This method will add parameters to a header.
   * <p> For instance, if an entity has a header like this:
   * <br>Item: color=Red;size=Large
   * <p>the 'size' parameter of the 'Item' header is added with
   * <code>addParameter("Item", "size", "Large")</code>.
   *
   * @param headerName - name of the header to add the parameter.
   * @param parameterName - name of the parameter to add.
   * @param parameterValue - value of the parameter to add.
   */
  public void addParameter(String headerName, String parameterName, String parameterValue)
  {
    // Stored as an empty string because Hashtable rejects nulls. parseHeader relies on this for
    // parameters without '='.
    if (parameterValue == null) parameterValue = "";
    if (parameters.get(headerName) == null)
    {
      Hashtable t = new Hashtable();
      t.put(parameterName, parameterValue);
      parameters.put(headerName, t);
    }
    else
    {
      ((Hashtable)parameters.get(headerName)).put(parameterName, parameterValue);
    }
  }

  /**
  * This method will attempt to put the Entity object into a formatted
  * MIME encoded stream
  * @returns String - return of the formatted body
  */
  public String toString()
  {
    try {
    // Headers, one blank line, then the body. An IOException is printed and yields an empty string
    // rather than a partial message.
    return writeHeaders() + HARD_RETURN + writeBody();
    } catch (IOException io)
    {
      io.printStackTrace();
    }
    return "";
  }

  /**
  * This method will return the length of the payload in bytes including the blank
  * line after the headers. This is mostly of importance to the Content-Length header.
  * WARNING! This relies on the input stream to be "resetable" as in BufferedInputStream.
  */
  public int getLength() throws IOException
  {
    return getHeaderLength() + getBodyLength();
  }

  /*
  * Length of the written headers plus the blank line after them.
  */
  private int getHeaderLength() throws IOException
  {
    // The 2 counts the CRLF of the blank line that toString puts after the headers.
    return writeHeaders().length()+2; // return hardreturns
  }

  /**
  * This method will give you the size in bytes of the basic
  * binary body.
  */
  private int getBodyLength() throws IOException
  {
    // This is the number of unread buffered bytes. It is only the full body size while the stream
    // sits at its start, which writeBody restores with reset().
    return body.available();
  }

  /*
  * The method will write the header information into a MIME encoded
  * String
  * @return String - Returns the MIME encoded headers.
  */
  public String writeHeaders() throws IOException
  {
    StringBuffer sb = new StringBuffer();
    // Hashtable enumeration order is unspecified, so header order in the output can differ from
    // the order they were added.
    Enumeration e = headers.keys();
    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      String value = (String)headers.get(key);
      sb.append(key + ": " + value);
      Hashtable t = (Hashtable)parameters.get(key);
      if (t != null)
      {
        Enumeration keys = t.keys();
        // keys() and elements() of an unmodified Hashtable walk the same entries in the same
        // order, so each name pairs with its own value.
        Enumeration values = t.elements();
        while (keys.hasMoreElements())
        {
          sb.append("; " + (String)keys.nextElement() + "=" + maybeQuote((String)values.nextElement()));
        }
      }
      sb.append(HARD_RETURN);
    }

    return sb.toString();
  }

  /*
  * This method does the MIME writing of the body data.
  * NOTE: The Content-Disposition should be set as a header
  * using the addHeader() method.
  *
  * @return String - Returns the MIME encoded body.
  */
  private String writeBody() throws IOException
  {
    StringBuffer sb = new StringBuffer();
    if (body != null)
    {
      byte[] bodyBytes;

      // mark the stream so it can be read again
      body.mark(body.available()+1);

      bodyBytes = new byte[body.available()];
      int i = body.read(bodyBytes,0,body.available());
      if (i != -1)
      {
        sb.append(new String(bodyBytes, ISO_8859_1));
        // Two CRLFs follow the body. Nothing is appended when the body is empty and read returns
        // -1.
        sb.append(HARD_RETURN + HARD_RETURN); // add the trailing line gap
      }

      // reset the stream
      body.reset();
    }

    return sb.toString();
  }

   private static String maybeQuote(String value)
   {
     int len = value.length();
     for (int i = 0; i < len; i++) {
	  char c = value.charAt(i);
	  // Control characters 0 to 31 and DEL, or any of the MIME tspecials, make the value need
	  // quoting. Anything else is written bare.
	  if (c >= 000 && c <= 037 || c == 0177)
	      return '"' + value + '"';
	  else if (c == '(' || c == ')' || c == '<' || c == '>'
		   || c == '@' || c == ',' || c == ';' || c == ':'
		   || c == '\\' || c == '"' || c == '/'
		   || c == '[' || c == ']' || c == '?' || c == '=')
	      return '"' + value + '"';
      }
      return value;
  }

  /**
   * This method parses a BufferedReader for MIME headers
   */
  protected BufferedReader parseHeader (BufferedReader bReader)
    throws java.io.IOException
  {
    // read the lines, parse out the separate headers and values
    String line = bReader.readLine();
    // The loop stops at the first line without a colon, normally the blank line after the headers.
    // That line is consumed and not returned.
    while (line != null && line.indexOf(':') != -1) // assume it's a header
    {
      System.err.println("Multipart.parseInputStream(): parsing line ["+line+"]");
      String name = line.substring(0, line.indexOf(':')).trim();
      // Header can have parameters so we need strip them out.
      if (line.indexOf(';') != -1)
      {
        // Every ';' splits the line, so the header value is the text between the colon and the
        // first semicolon.
        StringTokenizer st = new StringTokenizer(line, ";");
        String token = st.nextToken();
        // now get the value of the header.
        token = token.substring(token.indexOf(':')+1).trim();
        addHeader(name, token);
        // Get each parameter.
        while (st.hasMoreTokens())
        {
          token = st.nextToken();
          // A parameter without '=' is stored with an empty value, for example "Item: x; flag"
          // gives flag="".
          if (token.indexOf('=') != -1)
          {
            String tname = token.substring(0, token.indexOf('=')).trim();
            String tvalue = token.substring(token.indexOf('=')+1).trim();
            // A quoted value is kept without its quotes; writeHeaders quotes it again.
            if (tvalue.length() > 1 && tvalue.startsWith("\"") && tvalue.endsWith("\""))
              tvalue = tvalue.substring(1, tvalue.length()-1);
            addParameter(name, tname, tvalue);
          }
          else addParameter(name, token, null);
        }
      }
      else
      {
        addHeader(name, line.substring(line.indexOf(':')+1).trim());
      }
      line = bReader.readLine();
    }
    return bReader;
  }
}
