/*
 * Registers a single "packageserverfactory" functionality, reporting its type as SOAP through flat
 * name/value feature pairs. It creates a SoapPackageServer for each requested URI.
 */
package org.tortator.packages;

import org.w3c.dom.Document;
import org.tortator.core.packages.IPackageQueryHandler;
import org.tortator.core.packages.IPackageServerFactory;

public class SoapPackageServerFactory implements IPackageServerFactory
{
	public static final String SOAP_SERVER_TYPE = "SOAP";

	public void init (Document descriptor) {}
	public String[] getFunctionalities()
		{return new String [] {"packageserverfactory"};}
	public String[] getInterfaces (String name)
	{
		// Any other functionality name gets an empty array.
		if (name.equals ("packageserverfactory"))
			return new String[]{ IPackageServerFactory.INTERFACE};
		else
			return new String[0];
	}
	public String[] getFeatures (String functionality)
	{
		if (functionality.equals ("packageserverfactory"))
		{
			return new String[]
			{
				"type", 	SOAP_SERVER_TYPE
			};
		}
		else
		{
			return new String[0];
		}
	}
	public String[] getInformation()
	{
		return new String[0];
	}

	public IPackageQueryHandler getServer (String type,
												String uri)
	{
		// The type argument is not consulted, and the URI becomes the server's SOAP endpoint.
		return new SoapPackageServer (uri);
	}
}
