/*
 * Reports Set-Cookie text that cannot be parsed; the message quotes that text.
 */
package org.tortator.protocol.http;

public class InvalidCookieException extends CookieException
{
  /** Public constructor */
  public InvalidCookieException(String cookie) {
    super("'" + cookie + "' is not a valid cookie");
  }
}
