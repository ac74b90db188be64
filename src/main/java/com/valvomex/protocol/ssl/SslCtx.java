package com.valvomex.protocol.ssl;

import java.net.InetAddress;
import java.util.Vector;

import kaffe.util.Ptr;

/**
 *
 * The C context behind the SslIO operation. This class can
 * hold the default client parameters used during SSL connections.
 *
 *
 * @see SslIO
 * @see kaffe.util.Ptr
 */
public class SslCtx
{
	static
	{
		try { System.loadLibrary("sslio"); } catch(Throwable t) {}
		init0();
	}


	////////////////////////////////////////////////////////////////////////////
	// Static Methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 *	Initilize the underlying security encryption engine.
	 */
	private static native void init0();

	/**
	 * getDefaultContext: Return the shared SslCtx, creating it on
	 * first use.
	 */
	public static SslCtx getDefaultContext()
	{
		if ( m_defaultContext == null )
			m_defaultContext = new SslCtx();
		
		return m_defaultContext;
	}

	
	////////////////////////////////////////////////////////////////////////////
	// Static Members
	////////////////////////////////////////////////////////////////////////////

	public static final int TLS_V1 = 0;
	public static final int TLS_V1_CLIENT = 1;
	public static final int TLS_V1_SERVER = 2;
	public static final int SSL_V2 = 3;
	public static final int SSL_V2_CLIENT = 4;
	public static final int SSL_V2_SERVER = 5;
	public static final int SSL_V3 = 6;
	public static final int SSL_V3_CLIENT = 7;
	public static final int SSL_V3_SERVER = 8;
	public static final int SSL_V23 = 9;
	public static final int SSL_V23_CLIENT = 10;
	public static final int SSL_V23_SERVER = 11;

	private static SslCtx m_defaultContext = null;


	////////////////////////////////////////////////////////////////////////////
	// Fields
	////////////////////////////////////////////////////////////////////////////

	private Ptr m_internal = null;
	private int m_mode = -1;
	private Vector m_verifiers = new Vector();
	

	////////////////////////////////////////////////////////////////////////////
	// Methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 *	Destructor.
	 */
	protected void finalize()
	{
		this.freeCtx0( m_internal );
	}


	/**
	 * Certificate Verification Methods
	 */
	protected void verify(
		InetAddress addr,
		int port,
		X509CertificateChain chain,
		int index,
		boolean state,
		int errorCode,
		String errorReason
		) throws BadCertificateException
	{
		if ( m_verifiers.size() > 0 )
		{
			Object[] verifier =
				(Object[]) m_verifiers.elementAt(m_verifiers.size()-1);
			
			((ICertificateVerifier) verifier[0]).verify(	
				verifier[1], addr, port, chain, index, state, errorCode, errorReason );
		}
		else if ( !state )
			throw new BadCertificateException( chain.item(index), errorReason );
	}

	public void setCertificateVerifier(
		ICertificateVerifier verifier, Object appData )
	{
		m_verifiers.addElement( new Object[] { verifier, appData });
	}

	public void removeCertificateVerifier( ICertificateVerifier verifier )
	{
		for ( int i = m_verifiers.size()-1; i >= 0; --i )
		{
			if ( ((Object[]) m_verifiers.elementAt(i))[0] == verifier )
				m_verifiers.removeElementAt( i );
		}
	}

	public ICertificateVerifier getCertificateVerifier()
	{
		if ( m_verifiers.isEmpty() )
			return null;
		return (ICertificateVerifier)
			((Object[]) m_verifiers.elementAt(m_verifiers.size()-1))[0];
	}


	/**
	 *	Set the directory holding the signing authority certificates.
	 */
	public void setCertificateDirectory( String path )
	{
		this.setCertificateDirectory0( m_internal, path );
	}

	public void addCertificateFile( String path )
	{
		this.addCertificateFile0( m_internal, path );
	}

	private native void addCertificateFile0( Ptr ctxPtr, String path );
	private native void setCertificateDirectory0( Ptr ctxPtr, String path );

	/**
	 *	initInstance0: The native call used to initialize the C data
	 *	store used by the JNI methods.
	 *
	 * @return kaffe.util.Ptr wrapper object for the new C data.
	 */
	private native Ptr initInstance0( int mode );

	/**
	 *	freeCtx0: Free the stored C context data structures.
	 */
	private native void freeCtx0( Ptr ctxPtr );

	
	////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////

	public SslCtx()
	{
		this(SSL_V23);
	}

	public SslCtx( int mode )
	{
		m_internal = this.initInstance0( mode );
		m_mode = mode;
	}
};
