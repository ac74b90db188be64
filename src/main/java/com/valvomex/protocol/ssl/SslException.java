/*
 * IOException subtype used for errors from the SSL layer.
 */
package com.valvomex.protocol.ssl;

import java.io.IOException;

public class SslException extends IOException
{
	public SslException( String msg )
	{
		super( msg );
	}
};
