/*
 * SSL exception that carries the rejected certificate and appends the certificate's text to the
 * message.
 */
package com.valvomex.protocol.ssl;

public class BadCertificateException extends SslException
{
	X509Certificate m_cert;

	public X509Certificate getCertificate()
	{
		return m_cert;
	}

	public BadCertificateException( X509Certificate cert, String msg )
	{
		super( msg + "\n" + cert );
		m_cert = cert;
	}
}
