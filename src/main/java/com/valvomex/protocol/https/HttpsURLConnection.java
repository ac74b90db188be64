/*
 * Extends the HTTP connection so that its socket is an SSL socket whose certificate must name the
 * requested host. makeSocket first tries the subjectAltName DNS entries and then the last subject
 * CN. Failing those, it checks a static table of user acceptances keyed by serial number and host,
 * and then asks the user through an HTML confirm dialog. A refusal closes the socket and throws
 * HostNameMismatchException.
 */
package com.valvomex.protocol.https;

import com.valvomex.protocol.ssl.SslSocket;
import com.valvomex.protocol.ssl.X509Certificate;
import com.valvomex.protocol.ssl.X509Extension;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import kaffe.net.www.protocol.http.HttpURLConnection;

import org.tortator.core.util.Logger;
import org.tortator.core.util.Wildcard;
import org.tortator.display.dom.xhtml.Dialog;

class HttpsURLConnection extends HttpURLConnection
{
	/**
	 * Extension ID that getID is compared with to pick out the subject-alternative-name extension.
	 */
	private static final int NID_SUBJECT_ALT_NAME = 85;
	private static int m_counter = 0;
	/**
	 * Acceptance lifetime in milliseconds: 3,600,000 ms is one hour.
	 */
	private static final long ACCEPTANCE_TIMEOUT = 3600000;
	/**
	 * Maps "serial^host" to the millisecond time the user accepted that certificate for that host;
	 * every connection shares it.
	 */
	private static Hashtable m_accepted = new Hashtable();

	private static boolean checkAccepted( String serial, String host )
	{
		Long t = (Long) m_accepted.get(serial + "^" + host);
		if ( t != null )
		{
			// An entry accepted at time T stays valid while T plus one hour is later than now; an
			// expired entry is removed on lookup.
			if ( (t.longValue() + ACCEPTANCE_TIMEOUT) > System.currentTimeMillis() )
				return true;
			m_accepted.remove(serial + "^" + host);
		}
		return false;
	}

	private static void accept( String serial, String host )
	{
		m_accepted.put( serial + "^" + host, new Long(System.currentTimeMillis()) );

		// Every 20th acceptance sweeps the whole table and drops expired entries, so keys that are
		// never looked up again are still removed.
		if ( ++m_counter >= 20 )
		{
			for ( Enumeration e = m_accepted.keys(); e.hasMoreElements(); )
			{
				String k = (String) e.nextElement();
				if ( ((Long) m_accepted.get(k)).longValue() + ACCEPTANCE_TIMEOUT < System.currentTimeMillis() )
					m_accepted.remove(k);
			}

			m_counter = 0;
		}
	}

	protected String getProxyHost()
	{
		return null;
	}

	protected int getProxyPort()
	{
		return -1;
	}

	protected int defaultPort()
	{
		return 443;
	}

	protected Socket makeSocket( String host, int port ) throws IOException
	{
		SslSocket sock = new SslSocket( host, port );
		Vector v = new Vector();

		Logger.log( this, "Https connection to: " + this.url );
		Logger.log( this, new Throwable() );

		X509Certificate cert = sock.getPeerCertificate();
		int count = cert.getNumberOfExtensions();
		for ( int i = 0; i < count; ++i )
		{
			X509Extension ext = cert.getExtension(i);
			if ( ext.getID() == NID_SUBJECT_ALT_NAME )
			{
				// printed as "DNS:a.example, DNS:b.example"
				StringTokenizer names = new StringTokenizer( ext.toString(), ", " );
				while ( names.hasMoreTokens() )
				{
					String name = names.nextToken();
					if ( !name.startsWith("DNS:") )
						continue;
					// The first matching DNS entry returns the socket at once; each non-matching
					// entry is kept for the warning.
					if ( nameMatch( host, name.substring(4) ) )
						return sock;
					v.addElement( name.substring(4) );
				}
			}
		}
		
		String subj = cert.getSubjectName();
		StringTokenizer t = new StringTokenizer( subj, "/" );
		String[] parts = new String[t.countTokens()];

		for ( int i = 0; i < parts.length; ++i )
			parts[i] = t.nextToken();

		for ( int i = parts.length-1; i >= 0; --i )
		{
			if ( parts[i].startsWith("CN=") )
			{
				if ( nameMatch( host, parts[i].substring(3) ) )
					return sock;
				v.addElement( parts[i].substring(3) );
				break;
			}
		}

		if ( checkAccepted( cert.getSerialNumber(), host ) )
			return sock;

		Logger.log( this, "While contacting host " + host + ", received a certificate " + "valid for the following names:" );

		for ( int i=0; i < v.size(); ++i )
			Logger.log( this, v.elementAt(i) );

		StringBuffer buffy = new StringBuffer();
		buffy.append("<html><head><title>HTTPS Warning</title></head>");
		buffy.append("<body><b>While connecting to host " + escapeHtml( host ) + ":" + port + " ");
		buffy.append("received a certificate valid for the following ");
		buffy.append("non-matching host-name(s):</b><br /><br/>");
		buffy.append("<ul>");
		for ( int i = 0; i < v.size(); ++i )
			buffy.append("<li>" + escapeHtml( String.valueOf( v.elementAt(i) ) ) + "</li>" );
		buffy.append("</ul>");
		buffy.append("      <b>Do you wish to accept the certificate?</b><br/><br/>" );
		buffy.append("      <form action=''>" );
		buffy.append("        <input type='submit' name='answer' value='yes' /> " );
		buffy.append("        <input type='submit' name='answer' value='no' /> " );
		buffy.append("      </form></body></html>");
		
		// A true answer records the acceptance for one hour and keeps the socket; otherwise the
		// socket is closed before the exception is thrown.
		if ( Dialog.confirm( buffy.toString() ) )
		{
			accept( cert.getSerialNumber(), host );
			return sock;
		}

		sock.close();
		throw new HostNameMismatchException( host + ":" + port, v );
	}

	private static String escapeHtml( String text )
	{
		// Replaces &, <, > and double and single quotes with entities, so a<b becomes a&lt;b.
		StringBuffer out = new StringBuffer( text.length() );
		for ( int i = 0; i < text.length(); ++i )
		{
			char c = text.charAt(i);
			switch ( c )
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	private static boolean nameMatch( String host, String pattern )
	{
		StringTokenizer st1 = new StringTokenizer( host, "." );
		StringTokenizer st2 = new StringTokenizer( pattern, "." );

		// Host and pattern must have the same number of dot-separated labels, so example.com never
		// matches *.example.com; StringTokenizer skips empty labels.
		if ( st1.countTokens() != st2.countTokens() )
			return false;

		while( st1.hasMoreTokens() )
		{
			// Each host label is compared by Wildcard.match with the pattern label in the same
			// position, with false as the third argument.
			if ( !Wildcard.match( st1.nextToken(), st2.nextToken(), false ) )
				return false;
		}

		return true;
	}

	public HttpsURLConnection( URL url )
	{
		super( url );
	}
};
