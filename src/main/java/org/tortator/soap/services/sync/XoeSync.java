/*
 * Exposes the sync service's three remote operations, preSync, sync and fetch, and routes each to
 * a per-login XoeSyncIOManager. Every call first gets a manager through fetchIOManager, which
 * looks up the user and password pair in a Hashtable and builds and caches a new manager on a
 * miss. Each operation then checks that the manager loaded a manifest and that verify accepts the
 * password before it delegates. The cache belongs to the instance, so all calls on one registered
 * XoeSync share its managers and their in-memory manifests.
 */
package org.tortator.soap.services.sync;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;

public class XoeSync
{
	/**
	 * Key under which XoeSyncInstaller registers an instance with the SOAP server.
	 */
	static public final String SERVICE_ID = "urn:sync:XoeSync";
	
	/**
	 * Maps a two-element list of user and password to its manager; list equality is by element, so
	 * repeated calls with the same pair reuse one manager.
	 */
	private Hashtable ioManagerCache;
	
	// Managers are kept per user and password, so that each password is verified against the manifest.
	private XoeSyncIOManager getIOManagerFromCache (String user, String pwd)
	{	
		System.err.println ("XoeSync.getIOManagerFromCache (): for user [" + user + "]");
		// The constructor always creates the table, so this branch only logs.
		if (ioManagerCache == null)
		{
			System.err.println ("XoeSync.getIOManagerFromCache (): ioManagerCache is null!!!");
		}
		System.err.println ("XoeSync.getIOManagerFromCache (): calling ioManagerCache.get ()");
		return (XoeSyncIOManager) ioManagerCache.get (java.util.Arrays.asList (user, pwd));
	}
	
	private void addIOManagerToCache (String user, String pwd, XoeSyncIOManager manager)
	{
		ioManagerCache.put (java.util.Arrays.asList (user, pwd), manager);
	}
	
	private XoeSyncIOManager fetchIOManager (String user, String pwd)
		throws XoeSyncConfigException
	{
		System.err.println ("XoeSync.fetchIOManager (): called!!!");
		XoeSyncIOManager ioManager = getIOManagerFromCache (user, pwd);
		
		// A manager is cached before any password check, so one built for a wrong password is kept
		// and reused on later calls with that pair.
		if (ioManager == null)
		{
			System.err.println ("XoeSync.fetchIOManager (): creating new XoeSyncIOManager.");
			ioManager = new XoeSyncIOManager (user, pwd);
			addIOManagerToCache (user, pwd, ioManager);
		}
		return ioManager;
	}
	
	public String sync(Vector files, Vector fileNames, Vector clientModDates, Vector syncDates, String usr, String pwd)
		throws IOException, XoeSyncConfigException
	{			
		XoeSyncIOManager ioManager = fetchIOManager (usr, pwd);
		
		// Only sync also rejects a manifest without a root element; preSync and fetch check only
		// for null.
		if (ioManager.getManifest() == null)
		{
			throw new XoeSyncConfigException ("Sync Server Manifest is null! Sync Server not configured properly.");
		}
		else if (ioManager.getManifest().getDocumentElement() == null)
		{
			throw new XoeSyncConfigException ("Sync Server Manifest does not have a DocumentElement!" +
							" Please check manifest file.");
		}
		else if (!ioManager.verify())
		{
			throw new XoeSyncConfigException ("Incorrect username/password.");
		}	
		
		return ioManager.sync (files, fileNames, clientModDates, syncDates);
	}
		
	public Element preSync (Vector fileNames, Vector clientModDates, Vector syncDates, 
	                        String usr, String pwd)
    	throws XoeSyncConfigException
	{
		System.err.println ("XoeSync.preSync (): called!!!");
		XoeSyncIOManager ioManager = fetchIOManager (usr, pwd);

		if (ioManager.getManifest() == null)
		{
			System.err.println ("XoeSync.preSync (): ioManager.getManifest () is null");
			throw new XoeSyncConfigException ("Sync Server Manifest is null! Sync Server not configured properly.");
		}		
		else if (!ioManager.verify())
		{
			System.err.println ("XoeSync.preSync (): ioManager.verify () failed to verify");
			// Unlike sync and fetch, a failed check here returns the shared marker element instead
			// of throwing.
			return XoeSyncIOManager.badPasswordElement;
		}
		return ioManager.preSync (fileNames, clientModDates, syncDates);
	}
	
	public Vector fetch (Vector fileNames, String usr, String pwd)
		throws IOException, XoeSyncConfigException
	{
		XoeSyncIOManager ioManager = fetchIOManager (usr, pwd);
		
		if (ioManager.getManifest() == null)
		{
			throw new XoeSyncConfigException ("Sync Server Manifest is null! Sync Server" +
			                                  " not configured properly.");
		}
		else if (!ioManager.verify())
		{
			throw new XoeSyncConfigException ("Incorrect username/password/");
		}
		
		return ioManager.fetch (fileNames);
	}	

	
	public XoeSync ()
	{
		this.ioManagerCache = new Hashtable ();
	}
}
