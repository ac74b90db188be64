/*
 * Wraps a native certificate handle: each accessor passes the handle to a native method and
 * returns its result. Extensions are cached lazily. The array is sized from the native count on
 * first use, and each slot is filled on its first request. finalize frees the handle.
 */
package com.valvomex.protocol.ssl;

import kaffe.util.Ptr;

public class X509Certificate
{
	private kaffe.util.Ptr m_internal = null;
	/**
	 * Null until getNumberOfExtensions first runs; afterwards its length is the extension count,
	 * and a null slot is an extension not yet fetched.
	 */
	private X509Extension[] m_extensions = null;


	/**
	 *	Static Initializer
	 */
	static
	{
		// Touching the default SslCtx runs its static initializer, which loads the sslio library
		// and initializes the native engine before any native method here runs.
		SslCtx.getDefaultContext();
	}

	
	////////////////////////////////////////////////////////////////////////////
	// Methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 *	Destructor.
	 */
	protected void finalize()
	{
		// Releases the native certificate when the object is collected.
		this.freeCert0( m_internal );
	}

	/**
	 *	toString: Return the string representation of the entire certificate.
	 */
	public String toString()
	{
		StringBuffer buff = new StringBuffer();

		// Fields appear in this order: version through public key, then the extensions, then
		// issuer and signature.
		buff.append(
			"{ X509Certificate "+
			"version='" + this.getVersion() + "'\n" +
			"    serialNumber='" + this.getSerialNumber() + "'\n" +
			"    notBefore='" + this.getNotBefore() + "'\n" +
			"    notAfter='" + this.getNotAfter() + "'\n" +
			"    subjectName='" + this.getSubjectName() + "'\n\n" +
			"    publicKeyAlgo='" + this.getPublicKeyAlgorithm() + "'\n" +
			"    publicKey= " + this.getPublicKey() + "\n\n"
			);

		int count = this.getNumberOfExtensions();
		for ( int i = 0; i < count; ++i )
		{
			// Fills the cache slot, because m_extensions[i] is read directly below and would
			// otherwise still be null.
			this.getExtension( i );
			buff.append( "Extension " + i + " (critical=" + m_extensions[i].isCritical() + "):\n" );
			buff.append( "Short Name: " + m_extensions[i].getShortName() + "\n" );
			buff.append( "Long Name: " + m_extensions[i].getLongName() + "\n" );
			buff.append( m_extensions[i].toString() );
			buff.append( "\n\n" );
		}

		buff.append(
			"    issuerName='" + this.getIssuerName() + "'\n\n" +
			"    signatureAlgorithm='" + this.getSignatureAlgorithm() + "'\n" +
			"    signature=\n" + this.getSignature() + "\n\n" );

		buff.append( "}" );
		return buff.toString();
	}

	
	/**
	 * Access Methods
	 */
	public long getVersion()
	{
		return this.getVersion0( m_internal );
	}

	public String getSerialNumber()
	{
		return this.getSerialNumber0( m_internal );
	}

	public String getNotBefore()
	{
		return this.getNotBefore0( m_internal );
	}

	public String getNotAfter()
	{
		return this.getNotAfter0( m_internal );
	}

	public String getSubjectName()
	{
		return this.getSubjectName0( m_internal );
	}

	public String getPublicKey()
	{
		return this.getPublicKey0( m_internal );
	}

	public String getPublicKeyAlgorithm()
	{
		return this.getPublicKeyAlgorithm0( m_internal );
	}
	
	public int getNumberOfExtensions()
	{
		// The native count is read only once; later calls return the cached length.
		if ( m_extensions == null )
			m_extensions = new X509Extension[getNumberOfExtensions0( m_internal )];
		return m_extensions.length;
	}

	public X509Extension getExtension( int indx )
	{
		// Makes sure the array exists; an index outside 0..count-1 throws
		// ArrayIndexOutOfBoundsException on the next line.
		this.getNumberOfExtensions();
		if ( m_extensions[indx] == null )
			m_extensions[indx] = getExtension0( m_internal, indx );
		return m_extensions[indx];
	}

	public String getIssuerName()
	{
		return this.getIssuerName0( m_internal );
	}

	public String getSignature()
	{
		return this.getSignature0( m_internal );
	}

	public String getSignatureAlgorithm()
	{
		return this.getSignatureAlgorithm0( m_internal );
	}
	


	/**
	 * Native Methods
	 */
	private native Ptr init0( byte[] buff, int len );
	private native String getSubjectName0( Ptr cert );
	private native String getPublicKey0( Ptr cert );
	private native String getPublicKeyAlgorithm0( Ptr cert );
	private native int getNumberOfExtensions0( Ptr cert );
	private native X509Extension getExtension0( Ptr cert, int indx );
	private native long getVersion0( Ptr cert );
	private native String getSerialNumber0( Ptr cert );
	private native String getNotBefore0( Ptr cert );
	private native String getNotAfter0( Ptr cert );
	private native String getIssuerName0( Ptr cert );
	private native String getSignature0( Ptr cert );
	private native String getSignatureAlgorithm0( Ptr cert );

	private native void freeCert0( Ptr cert );


	////////////////////////////////////////////////////////////////////////////
	// Constructors.
	////////////////////////////////////////////////////////////////////////////

	protected X509Certificate( Ptr internal )
	{
		// Adopts an existing native handle, which finalize will later free.
		m_internal = internal;
	}
	

	public X509Certificate( byte[] buff )
	{
		// Builds the native certificate from the whole byte array.
		m_internal = this.init0( buff, buff.length );
	}
	
};
