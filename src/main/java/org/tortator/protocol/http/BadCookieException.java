/*
 * Thrown by putCookie when checkOrigin rejects a cookie; the message embeds its toString.
 */
package org.tortator.protocol.http;

public class BadCookieException extends CookieException
{
  /** Public constructor */
  public BadCookieException(Cookie aCookie)
  {
    super("In the cookie '" + aCookie + "', origin is not consistent with domain and/or path");
  }
}
