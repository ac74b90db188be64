/*
 * Installs the sync service by registering a new XoeSync under XoeSync.SERVICE_ID with the SOAP
 * server found through ServiceLocator.
 */
package org.tortator.soap.services.sync;

import org.tortator.core.packages.InstallException;
import org.tortator.core.packages.InstallScript;
import org.tortator.core.services.ServiceLocator;
import org.tortator.soap.server.ISimpleSoapServer;
import org.tortator.soap.server.SimpleSoapServer;

public class XoeSyncInstaller implements InstallScript
{
	
	public XoeSyncInstaller()
	{
	}
	
	/**
	 * Uninstalling does nothing.
	 */
	public void preUninstall ()
	{
	}
	
	public void postInstall () throws InstallException
	{
		// Get the handle to the generic SOAP server
		ISimpleSoapServer soapServer = (ISimpleSoapServer) ServiceLocator.findImplementor (
		ISimpleSoapServer.INTERFACE);
		
		// If no server is registered yet, one is created and registered first, so later lookups
		// such as the one in XoeSyncIOManager.init find it.
		if (soapServer == null)
		{ 
			soapServer = new SimpleSoapServer ();           
			ServiceLocator.registerService (soapServer);                
		}
		
		XoeSync xs = new XoeSync ();
		System.err.println ("XoeSyncInstaller.postInstall (): storing new [" + xs + "]");
		soapServer.registerService (XoeSync.SERVICE_ID, xs);  
		
	}	
}
