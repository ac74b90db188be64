package org.tortator.mime;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
* This class provides general utility methods for mime stuff
*/
public class Util
{
  static int counter = 0;
  
  /**
  * Method that generates a content-id.  keeps an internal
  * counter and returns a unique string via timestamps
  */
  public static synchronized String generateCID()
  {
  	// Synchronized so that concurrent calls never read the same counter value. The time and
  	// counter are written in base 36.
  	try
  	{
  		return Long.toString(System.currentTimeMillis(),36)+"."+
  			 Integer.toString(counter++,36)+
  			 "."+"xoe"+"_"+System.getProperty("user.name")+"_"+
  			 InetAddress.getLocalHost().getHostName();
  	}
	  catch(UnknownHostException e)
	  {
	  	// Failure to resolve the local host name is rethrown unchecked, so callers need no throws
	  	// clause.
	  	throw new RuntimeException(
  			"UnknownHostException of localhost caused generateCID to fail.");
		}
  }
}
