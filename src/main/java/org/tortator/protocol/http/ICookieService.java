package org.tortator.protocol.http;

import java.net.URL;

import org.tortator.core.services.IService;

/**
 * Interface to the cookie service.
 */
public interface ICookieService extends IService
{
  /** Service interface */
  public static final String INTERFACE = "org.tortator.protocol.http.ICookieService";
  
  /** Service functionality */
  public static final String FUNCTION = "cookieservice";

  /** Returns all cookies which apply to the URL */
  Cookie[] getCookies(URL url);
  
  /** Returns all cookies. */
  Cookie[] getCookies();

  /** Returns a cookie by name that applies to the URL. Null if none found. */
  Cookie getCookie(URL url, String name);
  
  /** Checks that the cookie origin server matches the cookie attributes, then 
      inserts or replaces the cookie. */
  void putCookie(Cookie cookie) throws BadCookieException;
  
  /** Flushes session cookies. */
  void flushSessionCookies();
}
