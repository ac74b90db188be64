/*
 * Thrown by getCookieJar when no service is registered under the requested jar name.
 */
package org.tortator.protocol.http;

public class NoSuchCookieJarException extends CookieException
{
  /** Public constructor */
  public NoSuchCookieJarException(String type) 
  {
    super("There is no cookie jar named " + type);
  }
}
