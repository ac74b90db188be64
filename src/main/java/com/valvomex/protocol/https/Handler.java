/*
 * Serves as the URL stream handler whose openConnection turns each URL into an HttpsURLConnection.
 */
package com.valvomex.protocol.https;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler
{
	protected URLConnection openConnection( URL url )  
	{
		return new HttpsURLConnection( url );		
	}
}
