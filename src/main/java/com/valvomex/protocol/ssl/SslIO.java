package com.valvomex.protocol.ssl;

import java.net.InetAddress;
import java.net.UnknownHostException;

import kaffe.util.Ptr;

import org.tortator.core.util.Logger;

/**
 *
 * The layer retrieves secure information in an I/O stream.
 * It creates a SSL layer between an application and an active socket.
 *
 *
 * @see	java.net.Socket
 */
public class SslIO
{
	private SslCtx m_ctx = null;
	private kaffe.util.Ptr m_internal = null;
	private InetAddress m_addr = null;
	private int m_port = -1;

	private ICertificateVerifier m_verify = null;
	private Object m_verifyAppData = null;

	public static void main( String[] args ) throws UnknownHostException, SslException
	{
		if ( args.length != 2 )
		{
			System.err.println("SslIO <host> <certificate-dir>");
			System.exit(1);
		}

		SslCtx ctx = SslCtx.getDefaultContext();
		ctx.setCertificateDirectory( args[1] );
		
		SslIO sslio = new SslIO();		
		sslio.connect( InetAddress.getByName(args[0]).getHostAddress(), 443 );
		String req = "GET / HTTP/1.0\n\n";
		sslio.write( req.getBytes(), 0, req.length() );

		byte[] buff = new byte[1024];
		for ( int read = 0;  (read = sslio.read( buff, 0, buff.length )) != -1; )
			System.err.write( buff, 0, read );

		sslio.close();
	}

	
	////////////////////////////////////////////////////////////////////////////
	// Methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 *	Destructor.
	 */
	protected void finalize()
	{
		this.freeSsl0( m_internal );
	}


	/**
	 *	getPeerCertificate: Return the certificate (if any) of the peer.
	 */
	public X509Certificate getPeerCertificate()
	{
		return this.getPeerCertificate0( m_internal );
	}

	/**
	 *	Get the peer certificate (if any) that has been attached
	 *	to the SSL connection.(Internal Use Only).
	 */
	private native X509Certificate getPeerCertificate0( Ptr sslio );


	/**
	 *	Initialize the C data-structure underlying the JNI methods.
	 * 
	 * @return kaffe.util.Ptr wrapper object for the new C data.
	 */
	private native Ptr initInstance0( SslCtx ctx );
	private native Ptr connect0( Ptr sslio, String host, int port )
		throws SslException;
	
	/**
	 *	freeSsl0: Free the stored C data structures.
	 */
	private native void freeSsl0( Ptr sslio );


	////////////////////////////////////////////////////////////////////////////
	// Public Methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 *	Connect to the secure host with the given parameters.
	 */
	public void connect( String host, int port )
		throws SslException, UnknownHostException
	{
		try
		{
			m_addr = InetAddress.getByName( host );
			m_port = port;
			this.connect0( m_internal, host, port );
		}
		catch ( SslException ex )
		{
			Logger.log( this, ex );
			throw ex;
		}
		catch ( UnknownHostException uex )
		{
			Logger.log( this, uex );
			throw uex;
		}
	}

	/**
	 *	close0: Disconnect from the remote host, and shutdown
	 *	the SSL layer.
	 */
	private native void close0( Ptr sslio ) throws SslException;

	public void close() throws SslException
	{
		this.close0( m_internal );
	}

	
	/**
	 *	available: The number of bytes available from the SSL layer.
	 *	TODO: Figure out how to do this reliably.
	 */
	public int available()
	{
		return 0;
	}

	/**
	 *	read: Read up to the length of the given buffer.
	 */
	private native int read0( Ptr sslio, byte[] buff, int off, int len )
		throws SslException;

	public int read( byte[] buff ) throws SslException
	{
		return this.read( buff , 0, buff.length );
	}

	/**
	 *	flush: Nothing is buffered here, so this does nothing.
	 */
	public void flush()
	{
	}

	/**
	 *	read: Read straight from the SSL connection.
	 */
	public int read( byte[] buff, int off, int len )
		throws SslException
	{
		try
		{
			if ( off < 0 )
				throw new ArrayIndexOutOfBoundsException();
			if ( (off + len) > buff.length )
				throw new ArrayIndexOutOfBoundsException();
		
			int read = this.read0( m_internal, buff, off, len );
			if ( read <= 0 && len != 0 )
				return -1;
			return read;
		}
		catch ( SslException ex )
		{
			Logger.log( this, ex );
			throw ex;
		}
	}

	/**
	 *	read straight from the SSL connection.
	 */
	public int read() throws SslException
	{
		byte[] buff = new byte[1];
		if ( this.read( buff, 0, 1 ) == 1 )
			return buff[0] & 0xff;
		
		return -1;
	}

	/**
	 *	write0: Write straight to the SSL layer.
	 */
	private native void write0( Ptr sslio, byte[] buff, int off, int len )
		throws SslException;

	/**
	 *	write straight to the SSL layer.
	 */
	public void write( byte[] buff ) throws SslException
	{
		this.write( buff, 0, buff.length );
	}

	/**
	 *	write straight to the SSL layer.
	 */
	public void write( byte[] buff, int off, int len )
		throws SslException
	{
		try
		{
			if ( off < 0 || (off + len) > buff.length )
				throw new ArrayIndexOutOfBoundsException();
			
			this.write0( m_internal, buff, off, len );
		}
		catch ( SslException ex )
		{
			Logger.log( this, ex );
			throw ex;
		}
	}
	
	/**
	 *	write straight to the SSL layer.
	 */
	public void write( int val ) throws SslException
	{
		this.write( new byte[]{ (byte) val }, 0, 1 );
	}


	/**
	 * Certificate Verification Methods
	 */
	public void setCertificateVerifier(
		ICertificateVerifier verifier, Object appData )
	{
		m_verify = verifier;
		m_verifyAppData = appData;
	}

	public ICertificateVerifier getCertificateVerifier()
	{
		return m_verify;
	}

	public void verifyCallback(
		X509CertificateChain chain,
		int index,
		int errorCode,
		String errorReason,
		boolean state
		) throws BadCertificateException
	{
		if ( m_verify != null )
		{
			m_verify.verify(	
				m_verifyAppData, m_addr, m_port, chain, index, state, errorCode, errorReason );
		}
		else
		{
			m_ctx.verify( m_addr, m_port, chain, index,
				state, errorCode, errorReason );
		}
	}
	

	////////////////////////////////////////////////////////////////////////////
	// Constructors
	////////////////////////////////////////////////////////////////////////////

	public SslIO()
	{
		this( null );
	}
	

	public SslIO( SslCtx ctx )
	{
		if ( ctx == null )
			ctx = SslCtx.getDefaultContext();

		m_ctx = ctx;
		m_internal = this.initInstance0( m_ctx );
	}
};
