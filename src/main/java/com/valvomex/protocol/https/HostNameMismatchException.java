/*
 * IOException reporting that an HTTPS host presented a certificate that names other hosts; the
 * message lists the certificate's names.
 */
package com.valvomex.protocol.https;

import java.io.IOException;
import java.util.Vector;

public class HostNameMismatchException extends IOException
{
	private static String buildMsg( String host, Vector names )
	{
		// A single name gets the one-line singular message, worded like the String constructor's
		// message.
		if ( names.size() == 1 )
			return "While contacting HTTPS host '" + host + "' received a " +
			       "certificate valid for the host '" + names.elementAt(0) +
			       "'.";

		StringBuffer buffer
			= new StringBuffer("While contacting HTTPS host '" + host + "' " +
									   "received a certificate valid for " +
									   "the hosts:\n");
		
		for ( int i = 0; i < names.size(); ++i )
		{
			buffer.append( names.elementAt(i) );
			// A newline goes only between names, so the names a and b give a, newline, b, with no
			// trailing newline.
			if ( (i+1) != names.size() )
				buffer.append("\n");
		}

		return buffer.toString();
	}

	public HostNameMismatchException( String host, Vector names )
	{
		super( buildMsg(host, names) );
	}

	public HostNameMismatchException( String host, String name )
	{
		super("While contacting HTTPS host '" + host + "' received a " +
			  "certificate valid for the host '" + name + "'.");
	}
	
};
