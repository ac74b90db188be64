/*
 * Unchecked SSL error; only this package can construct it.
 */
package com.valvomex.protocol.ssl;

public class SslRuntimeException extends RuntimeException
{
	SslRuntimeException( String msg )
	{
		super( msg );
	}
};
