package org.tortator.protocol.http;

import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import org.tortator.core.util.Logger;

/**
 * Models an HTTP cookie.
 */
public class Cookie extends javax.servlet.http.Cookie
{
  /** Origin URL - the server that sent us the cookie if the cookie came in via
      an HTTP header, the URL itself if the cookie was set.
  */
  private URL    m_origin;
  
  private Date   m_expires;

  /** Creates a cookie from a URL and an HTTP Set-Cookie field */
  public static Cookie createOneCookie(URL origin, String cookieInfo) throws InvalidCookieException 
  {
    StringTokenizer st = new StringTokenizer(cookieInfo, ";");
    String[] result;
    
    // The first entry should be the cookie name/value
    if (st.hasMoreTokens()) 
    {
      result = parseNameValuePair(st.nextToken());      
      if (result.length < 2) {
        throw new InvalidCookieException(cookieInfo);
      }
    }
    else {
      throw new InvalidCookieException(cookieInfo);
    }

    // Build the cookie
    Cookie cookie = new Cookie(origin, result[0], result[1]);

    // Retrieve the optional fields
    while (st.hasMoreTokens()) 
    {
      result = parseNameValuePair(st.nextToken());
    
      if ((result.length == 2) && result[0].equalsIgnoreCase("comment")) {
        cookie.setComment(result[1]);
      }
      else if ((result.length == 2) && result[0].equalsIgnoreCase("domain")) {
        cookie.setDomain(result[1]);
      }
      else if ((result.length == 2) && result[0].equalsIgnoreCase("max-age")) 
      {
        try {
          cookie.setMaxAge(Integer.parseInt(result[1]));
        }
        catch (NumberFormatException n) {
          throw new InvalidCookieException(cookieInfo);
        }
      }
      else if ((result.length == 2) && result[0].equalsIgnoreCase("expires")) 
      {
        // The expiry date is ignored
      }
      else if ((result.length == 2) && result[0].equalsIgnoreCase("path")) {
        cookie.setPath(result[1]);
      }
      else if ((result.length == 1) && result[0].equalsIgnoreCase("secure")) {
        cookie.setSecure(true);
      }
      else if ((result.length == 2) && result[0].equalsIgnoreCase("version")) 
      {
        try {
          cookie.setVersion(Integer.parseInt(result[1]));
        }
        catch (NumberFormatException n) {
          throw new InvalidCookieException(cookieInfo);
        }
      }
    }

    return cookie;
  }

  /** Creates cookies from a URL and an HTTP Set-Cookie field. 
      Several cookies might exist in the field. */
  public static Cookie[] create(URL origin, String cookieInfo) throws InvalidCookieException
  {
    Vector cookies = new Vector();
    StringTokenizer st = new StringTokenizer(cookieInfo, "\n");
    
    while (st.hasMoreTokens())
    {
      try {
        cookies.addElement(createOneCookie(origin, st.nextToken()));
      }
      catch (InvalidCookieException e) {
        Logger.log(Cookie.class, e);
        throw e;
      }
    }
    
    // Conversion to array
    Cookie[] result = new Cookie[cookies.size()];
    cookies.copyInto(result);
    
    return result;
  }
  
  /** Retrieves the cookies from the Set-Cookie HTTP header field and inserts 
      them in the default cookie jar.
  */
  public static void processCookies(URL url, String cookieField) throws BadCookieException, InvalidCookieException
  {
    try {
      processCookies(url, cookieField, "default");
    }
    catch (NoSuchCookieJarException n) {
      // This should never happen
      Logger.log(Cookie.class, n);
    }
  }
  
  /** Retrieves the cookies from the Set-Cookie HTTP header field and inserts 
      them in the cookie jar.
  */
  public static void processCookies(URL url, String cookieField, String jarType) throws BadCookieException, InvalidCookieException, NoSuchCookieJarException
  {
    Cookie[] cookies = Cookie.create(url, cookieField);
  
    for (int i = 0; i < cookies.length; i++) {
      DefaultCookieService.getCookieJar(jarType).putCookie(cookies[i]);
    }
  }
  
  /** Retrieves a cookie field for the specified URL, null if none 
      applies. */
  public static String getCookieField(URL url)
  {
    try 
    {
      return getCookieField(url, "default");
    }
    catch (NoSuchCookieJarException n) {
      // This should never happen
      Logger.log(Cookie.class, n);
    }
    
    return null;
  }

  /** Retrieves a cookie field for the specified URL, null if none 
      applies. */
  public static String getCookieField(URL url, String jarType) throws NoSuchCookieJarException
  {
    String result = null;
    
    Cookie[] cookies = DefaultCookieService.getCookieJar(jarType).getCookies(url);
    if ((cookies != null) && (cookies.length > 0))
    {
      StringBuffer sb = new StringBuffer();
      
      for (int i = 0; i < cookies.length; i++)
      {
        if (i > 0) {
          sb.append("; ");
        }

        sb.append(cookies[i].getName() + "=" + cookies[i].getValue());
      }
      
      result = sb.toString();
    }
    
    return result;
  }
  
  public static String trim(String s) 
  {
    String t = " \t\r\n";
    int min = 0;
    int max = s.length() - 1;
    
    for (min = 0; min < s.length(); ++min) 
    {
        if (t.indexOf(s.charAt(min)) == -1) 
        {
            break;
        }
    }
    
    for (max = s.length() - 1; max >= 0; --max) 
    {
        if (t.indexOf(s.charAt(max)) == -1) 
        {
            break;
        }
    }
    
    try 
    {
      return s.substring(min, max + 1);
    }
    catch (IndexOutOfBoundsException e) 
    {
      return "";
    }
  }

  /** Parses a name/value pair. Returns an array of 0 elements if the info is 
      invalid. */
  public static String[] parseNameValuePair(String s) 
  {
    int index = s.indexOf("=");
    
    if (index == -1) 
    {
      s = trim(s);
      
      if (s.length() > 0) {
        return new String[] {s};
      }
      else {
        return new String[0];
      }
    }
    else 
    {
      String name = trim(s.substring(0, index));
      String value = trim(s.substring(index+1));

      if (name.length() == 0)
      {
        return new String[0];
      }
     
      return new String[] {name, value};
    }
  }

  public static boolean domainMatch(String host, String domain) 
  {
    if ((host == null) || (domain == null)) {
      return false;
    }
    
    if (host.equals(domain)) {
      return true;
    }

    if ((domain.charAt(0) == '.') && host.endsWith(domain)) {
      return true;
    }
    else {
      return false;
    }
  }

  public boolean matchUrl(URL url)
  {
    if (getSecure() && !"https".equalsIgnoreCase(url.getProtocol())) {
      return false;
    }

    String domain = getDomain();
    
    if (domain == null) {
      domain = m_origin.getHost();
    }
    
    if (!domainMatch(url.getHost(), domain)) {
      return false;
    }
    
    String path = getPath();

    if (path == null) 
    {
      path = m_origin.getPath();
      path = path.lastIndexOf("/") > 0 ? path.substring(0, path.lastIndexOf("/")) : "/";
    }
    
    if (!url.getFile().startsWith(path)) { 
      return false;
    }
    
    return true;
  }
  
  /** Returns true if the cookie is expired. Expiry is not tracked, so this 
      always returns false. */
  public boolean isExpired()
  {
    return false;
  }
  
  /** Checks that the origin is consistent with the domain and path fields of 
      the cookie, and that the domain starts with a '.' and contains another 
      '.'. */
  public boolean checkOrigin() 
  {
    if (m_origin == null) {
      System.err.println("CHECK_ORIGIN: origin=null");
      return false;
    }
    
    String host = m_origin.getHost();
    String file = m_origin.getFile();

    String domain = getDomain();
    String path = getPath();

    if ((path != null) && !file.startsWith(path)) { 
      System.err.println("CHECK_ORIGIN(1): origin.getFile()='" + file + "', path='" + path + "'");
      return false;
    }
     
    if ((domain != null) && ((domain.charAt(0) != '.') || (domain.lastIndexOf('.') == 0))) {
      System.err.println("CHECK_ORIGIN(2): domain='" + domain + "'");
      return false;
    }
    
    if ((domain != null) && !domainMatch(host, domain)) { 
      System.err.println("CHECK_ORIGIN(3): m_origin.getHost()='" + host + "', domain='" + domain + "'");
      return false;
    }
    
    return true;
  }
  
  /** Returns the origin. */
  public URL getOrigin() {
    return m_origin;
  }
    
  /** Sets the origin. */
  public void setOrigin(URL origin) {
    m_origin = origin;
  }
  
  /** Returns the expiry date. */
  public Date getExpires() {
    return m_expires;
  }
    
  /** Sets the expiry date. */
  public void setExpires(Date expires) {
    m_expires = expires;
  }

  /** Returns a String representation of the object. For debug purpose. */
  public String toString() 
  {
    return 
      "{ Cookie: " +
      "name='" + getName() + "'," + 
      "value='" + getValue() + "'," + 
      "comment='" + getComment() + "'," + 
      "domain='" + getDomain() + "'," + 
      "maxAge='" + getMaxAge() + "'," +
      "path='" + getPath() + "'," +
      "secure='" + getSecure() + "'," +
      "version='" + getVersion()  + "'," +  
      "origin='" + m_origin + "'" + 
      "}";
  }
  
  /** Logs cookies */
  public static void logCookies(Cookie[] cookies)
  {
    if (cookies == null) return;

    for (int i = 0; i < cookies.length; i++) {
      Logger.log(Cookie.class, cookies[i].toString());
    }
  }

  /**
   *  Test method for the class.
   */
  public static void main(String args[]) throws Exception {
    if (args.length != 2) {
      System.err.println("Cookie <URL> <Set-Cookie field value>");
      System.exit(1);
    }

    Cookie[] cookies = Cookie.create(new URL(args[0]), args[1]);
    
    for (int i = 0; i < cookies.length; i++)
    {
      System.err.println(cookies[i]);
      cookies[i].checkOrigin();
    }
  }

  public Cookie(URL origin, String name, String value)
  {
    super(name, value);
    setOrigin(origin);
  }
}
