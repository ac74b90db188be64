/*
 * Answers package queries by calling a remote SOAP service at the URL given to the constructor,
 * and caches each parsed reply per query. performQuery checks the cache first. On a miss it sends
 * the query's XPath to the "query" operation, wraps the reply in a PackageQueryResponse, caches it
 * and appends its descriptions to the caller's vector. Failures are printed rather than thrown.
 */
package org.tortator.packages;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

import org.tortator.core.packages.IPackageQuery;
import org.tortator.core.packages.IPackageQueryHandler;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.Logger;
import org.tortator.soap.ISoapService;
import org.tortator.soap.SoapConstants;
import org.tortator.soap.SoapServiceException;

public class SoapPackageServer
	implements IPackageQueryHandler
{
	private PackageQueryResponseCache m_pqrc =
		new PackageQueryResponseCache();

	private ISoapService m_soapService;
	private ISoapService findSoapService()
	{
		// The lookup is repeated on each call until it yields a service; after that, the stored
		// instance is reused.
		if (m_soapService == null)
		{
			m_soapService = 
				(ISoapService) ServiceLocator.findImplementor
				(ISoapService.INTERFACE);
		}

		return m_soapService;
	}

	public void performQuery(IPackageQuery query, Vector found)
	{
		try
		{
			PackageQueryResponse pr = m_pqrc.get (query);

			if (pr != null)
			{
				pr.addTo (found);
				return;
			}

			// The stack carries the call's parameters, here only the query's XPath string.
			Stack input = new Stack();	
			input.push (query.toXPath());
				
			// retrieve response from specified server
			try
			{
				// The URL is parsed on every uncached query, and a malformed one is only printed.
				URL endpoint = new URL (m_soapURL);

				// Execution continues after this log, and any exception raised by the call below
				// is printed by the outer catch.
				if (this.findSoapService() == null)
				{
					Logger.log  (this, "soap service is null");
				}
				
				pr = new PackageQueryResponse (
					this.findSoapService().call 
					("urn:xoe:PackageServer", 
					 "query", 
					 input, 
					 endpoint, 
					 SoapConstants.LITERAL_XML_ENCODING_STYLE_URL));
				// The reply is cached before being copied out, so identical queries reuse it until
				// it expires.
				m_pqrc.put (query, pr);
				pr.addTo (found);
			}
			catch (MalformedURLException murl)
			{
				murl.printStackTrace();
			}
			catch (SoapServiceException sse)
			{
				System.err.println ("SoapPackageQueryHandler.performQuery(): SoapServiceException caught!");
				sse.printStackTrace();
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

    /**
     * The URL of the server to be queried.
     */
    private String m_soapURL;

	public SoapPackageServer (String soapURL)
	{
		super();
		m_soapURL = soapURL;
	}
}
