/*
 * Checked base for the cookie exceptions, carrying only a message string.
 */
package org.tortator.protocol.http;

public class CookieException extends Exception
{
  /** Public constructor */
  public CookieException(String message) {
    super(message);
  }
}
