package com.valvomex.protocol.ssl;

import java.net.InetAddress;

/**
 * Checks each certificate of the peer's chain during the handshake. state tells whether
 * OpenSSL's own check passed; throwing BadCertificateException refuses the connection,
 * returning accepts the certificate.
 *
 * @see SslCtx#setCertificateVerifier
 * @see SslIO#setCertificateVerifier
 */
public interface ICertificateVerifier
{
	void verify( Object appData, InetAddress addr, int port,
		X509CertificateChain chain, int index, boolean state,
		int errorCode, String errorReason ) throws BadCertificateException;
}
