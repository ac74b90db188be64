package org.tortator.protocol.http;

import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.services.SimpleServiceQuery;
import org.tortator.core.util.Logger;

/**
 * Default ICookieService implementation.
 */
public class DefaultCookieService implements ICookieService
{
  private static DefaultCookieService m_instance = new DefaultCookieService();

  // Registration
  static 
  {
    ServiceLocator.registerService(m_instance);
  }

  /** Returns a service's singleton */
  public static DefaultCookieService getInstance() {
    return m_instance;
  }  
  
  // Cookie containment
  private Hashtable m_cookies = new Hashtable();
      
  /** Configures the service. Does nothing */
  public void init(Document configuration) {}

  /** Returns the functionalities offered by this service */
  public String[] getFunctionalities()
  {
    String[] result;
    
    result = new String[1];
    result[0] = ICookieService.FUNCTION;
    
    return result;
  }

  /** Returns the interface implemented for the functionality. Null if 
      functionality does not exist. */
  public String[] getInterfaces(String functionality)
  {
    String[] result = null;
    
    if (functionality.equals(ICookieService.FUNCTION)) 
    {
      result = new String[1];
      result[0] = ICookieService.INTERFACE;
    }

    return result;
  }

  /** Returns the features implemented for the functionality. Null if 
      functionality does not exist. */
  public String[] getFeatures(String functionality)
  {
    String[] result = null;
    
    if (functionality.equals(ICookieService.FUNCTION)) 
    {
      result = new String[2];
      result[0] = "name";
      result[1] = "default";
    }

    return result;
  }
  
  /** Returns the class implementation. Not available, returns null. */
  public String[] getInformation()
  {
    return null;
  }

  /** Returns all cookies which apply to the URL */
  public synchronized Cookie[] getCookies(URL url)
  {
    flushExpiredCookies();
    Vector cookies = new Vector();
        
    for (Enumeration e = m_cookies.elements(); e.hasMoreElements();)
    {
      Cookie cookie = (Cookie)e.nextElement();
      
      if (cookie.matchUrl(url)) {
        cookies.addElement(cookie);
      }
    }
    
    Cookie[] result = new Cookie[cookies.size()];
    
    return (Cookie[])cookies.toArray(result);
  }
  
  /** Returns all cookies. */
  public synchronized Cookie[] getCookies()
  {
    Cookie[] result = new Cookie[m_cookies.size()];
    Enumeration e = m_cookies.elements();
    
    for (int i = 0; i < m_cookies.size(); i++) {
      result[i] = (Cookie)e.nextElement();
    }
    
    return result;
  }

  /** Returns a cookie by name that applies to the URL. Null if none found. */
  public synchronized Cookie getCookie(URL url, String name)
  {
    if (name == null) return null;

    for (Enumeration e = m_cookies.elements(); e.hasMoreElements();)
    {
      Cookie cookie = (Cookie)e.nextElement();
      
      if (cookie.matchUrl(url) && name.equals(cookie.getName())) {
        return cookie;
      }
    }
    
    return null;
  }
  
  /** Checks that the cookie origin server matches the cookie attributes, then 
      inserts or replaces the cookie. */
  public synchronized void putCookie(Cookie cookie) throws BadCookieException
  {
    if (!cookie.checkOrigin()) {
      throw new BadCookieException(cookie);
    }
    
    if (cookie.isExpired()) {
      m_cookies.remove(key(cookie));
    }
    else {
      m_cookies.put(key(cookie), cookie);
    }
  }

  /** The jar's key of a cookie: the domain it applies to (its origin's host when it names
      none), its path and its name. */
  private static String key(Cookie cookie)
  {
    String domain = cookie.getDomain() != null ? cookie.getDomain() : cookie.getOrigin().getHost();
    return domain + "^" + cookie.getPath() + "^" + cookie.getName();
  }

  /** Flushes expired cookies. */
  protected synchronized void flushExpiredCookies()
  {
    Cookie[] cookies = getCookies();
    
    for (int i = 0; i < cookies.length; i++) 
    {
      if (cookies[i].isExpired()) {
        m_cookies.remove(key(cookies[i]));
      }
    }
  }
  
  /** Flushes session cookies. Does nothing. */
  public synchronized void flushSessionCookies()
  {
  }
  
  public static ICookieService getCookieJar(String type) throws NoSuchCookieJarException
  {
    if (type.equals("default")) {
      return getInstance();
    }
    
    // Query for a cookie jar registered as a service
    SimpleServiceQuery query = new SimpleServiceQuery(ICookieService.INTERFACE);
    query.addFeature("name", type);
    ICookieService result = (ICookieService)ServiceLocator.findService(query);
    if (result == null) {
      throw new NoSuchCookieJarException(type);
    }
    
    return result;
  }
  
  /** Logs cookies */
  public void logCookies()
  {
    Cookie.logCookies(getCookies());
  }

  /**
   *  Test method for the class.
   */
  public static void main(String args[]) throws Exception 
  {
    m_instance = new DefaultCookieService();
    testInsert("http://www.foo.com/", "nAmE=vAlUe");
    testInsert("http://www.foo.com/some/special/place", "holy=moly");
    testInsert("http://www.foo.com/some/special/place", "holy=moly; path=/some/other/place");
    testGet("http://www.foo.com/index.html");
  }
  
  /**
   * Tests that cookies are correctly retrieved.
   */ 
  public static void testGet(String url) throws Exception
  {
    Logger.log(Cookie.class, "Getting cookies for url '" + url + "'");
    Cookie.logCookies(m_instance.getCookies(new URL(url)));
  }

  /**
   * Tests that cookies are correctly inserted.
   */ 
  public static void testInsert(String url, String cookieHeader)
  {
    Logger.log(Cookie.class, "Inserting cookies '" + cookieHeader + "' from url '" + url + "'");
    
    try {
      Cookie.processCookies(new URL(url), cookieHeader);
    }
    catch (Exception e) {
      Logger.log(Cookie.class, e);
    }

    m_instance.logCookies();
  }
}
