package com.valvomex.protocol.ssl;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 *
 * TODO:
 *	Add handling for the checkConnect call in the server
 *	accept and in the accept call. See socketCreate native
 *	in kaffe.
 */
public class SslSocket extends Socket
{
	private static class SslInputStream extends InputStream
	{
		private final SslSocket owner;

		SslInputStream( SslSocket o ) { owner = o; }
		@Override public int available() { return owner.m_io.available(); }
		@Override public void close() { owner.close(); }
		@Override public int read() throws SslException { return owner.m_io.read(); }
		@Override public int read( byte[] b ) throws SslException { return owner.m_io.read(b); }
		@Override public int read( byte[] b, int off, int len ) throws SslException { return owner.m_io.read(b, off, len); }
	};

	private static class SslOutputStream extends OutputStream
	{
		private final SslSocket owner;

		SslOutputStream( SslSocket o ) { owner = o; }
		public void close() { owner.close(); }
		public void flush() { owner.m_io.flush(); }
		public void write( int b ) throws SslException { owner.m_io.write(b); }
		public void write( byte[] b ) throws SslException { owner.m_io.write(b); }
		public void write( byte[] b, int off, int len ) throws SslException { owner.m_io.write(b, off, len); };
	};

	private InputStream m_in;
	private OutputStream m_out;
	private InetAddress m_addr;
	private int m_port;
	private SslIO m_io;

	public void close()
	{
		try { m_io.close(); } catch ( SslException mex ) {}
	}

	public X509Certificate getPeerCertificate()
	{
		return m_io.getPeerCertificate();
	}

	@Override
	public InetAddress getInetAddress()
	{
		return m_addr;
	}

	@Override
	public InputStream getInputStream()
	{
		return m_in;
	}

	@Override
	public InetAddress getLocalAddress()
	{
		try
		{
			return InetAddress.getLocalHost();
		}
		catch ( UnknownHostException ex )
		{
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public int getLocalPort()
	{
		return m_port;
	}

	@Override
	public OutputStream getOutputStream()
	{
		return m_out;
	}

	@Override
	public int getReceiveBufferSize()
	{
		return 0;
	}

	/**
	 * Not supported; always 0.
	 */
	@Override
	public int getSendBufferSize()
	{
		return 0;
	}

	@Override
	public int getSoLinger()
	{
		return 0;
	}

	@Override
	public int getSoTimeout()
	{
		return 0;
	}

	@Override
	public boolean getTcpNoDelay()
	{
		return false;
	}

	// TODO: Should do stubs for bind(), connect(), accept()
	
	/**
	 * Not supported; the new size is ignored.
	 */
	@Override
	public void setReceiveBufferSize( int newSize )
	{}

	/**
	 * Not supported; the new size is ignored.
	 */
	@Override
	public void setSendBufferSize( int newSize )
	{}

	/**
	 * Not supported; the linger setting is ignored.
	 */
	@Override
	public void setSoLinger( boolean on, int linger )
	{}

	/**
	 * Not supported; the timeout setting is ignored.
	 */
	public void setSoTimeout( boolean on, int timeout )
	{}

	/**
	 * Not supported; the TCP_NODELAY setting is ignored.
	 */
	@Override
	public void setTcpNoDelay( boolean on )
	{}

	@Override public String toString() { return "SslSocket { m_addr='" + m_addr + "', m_port='" + m_port + " }"; }
	
	public SslSocket( InetAddress addr, int port ) throws SslException
	{
		m_in = new SslInputStream(this);
		m_out = new SslOutputStream(this);
		m_addr = addr;
		m_port = port;

		m_io = new SslIO();
		try
		{
			m_io.connect( m_addr.getHostAddress(), port );
		}
		catch ( UnknownHostException ex )
		{
			// Impossible because we get the address from a valid InetAddress object!
			throw new SslException("Unexpected UnknownHostException");
		}
	}
	
	public SslSocket( String host, int port ) throws UnknownHostException, SslException
	{
		this( InetAddress.getByName(host), port );
	}
}
