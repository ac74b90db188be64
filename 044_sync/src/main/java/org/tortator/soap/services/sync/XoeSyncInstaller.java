package org.tortator.soap.services.sync;

import org.tortator.core.packages.InstallException;
import org.tortator.core.packages.InstallScript;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceLocator;
import org.tortator.soap.server.ISimpleSoapServer;
import org.tortator.soap.server.SimpleSoapServer;

public class XoeSyncInstaller implements InstallScript
{
	
	public XoeSyncInstaller()
	{
	}
	
	public void preUninstall ()
	{
	}
	
	public void postInstall () throws InstallException
	{
		// Get the handle to the generic SOAP server
		ISimpleSoapServer mSoapServer = (ISimpleSoapServer) ServiceLocator.findImplementor (
		ISimpleSoapServer.INTERFACE);
		
		if (mSoapServer == null)
		{ 
			mSoapServer = new SimpleSoapServer ();           
			ServiceLocator.registerService ((IService) mSoapServer);                
		}
		
		XoeSync xs = new XoeSync ();
		System.err.println ("XoeSyncInstaller.postInstall (): storing new [" + xs + "]");
		mSoapServer.registerService (XoeSync.SERVICE_ID, xs);  
		
	}	
}
