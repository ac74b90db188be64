/*
 * Checked exception whose message is also kept in a field.
 */
package org.tortator.soap.server;

public class SimpleSoapServerException extends java.lang.Exception
{
String mMessage;

public SimpleSoapServerException(String m)
{
  super(m);
  mMessage = m;
}
}//class SimpleSoapServerException
