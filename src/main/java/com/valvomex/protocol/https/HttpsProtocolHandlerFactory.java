/*
 * Describes one protocol-handler functionality that offers the https protocol, and creates a fresh
 * Handler on each newInstance call; init ignores its document.
 */
package com.valvomex.protocol.https;

import java.net.URLStreamHandler;

import org.w3c.dom.Document;
import org.tortator.core.protocol.IProtocolHandlerFactory;

public class HttpsProtocolHandlerFactory
	implements IProtocolHandlerFactory
{
	public void init( Document doc )
	{
	}

	public String[] getFunctionalities()
	{
		return new String[] { "protocolhandler" };
	}

	public String[] getInterfaces( String functionality )
	{
		// Any functionality other than "protocolhandler" gets null here and in getFeatures; a null
		// argument throws NullPointerException.
		if ( functionality.equals( "protocolhandler" ) )
		{
			return new String[]
			{
				IProtocolHandlerFactory.INTERFACE
			};
		}

		return null;
	}

	public String[] getFeatures( String functionality )
	{
		if ( functionality.equals( "protocolhandler" ) )
		{
			return new String[]
			{
				"protocol", "https"
			};
		}

		return null;
	}

	public String[] getInformation()
	{
		return null;
	}

	public URLStreamHandler newInstance()
	{
		return new Handler();
	}

};
