/*
 * Keeps one user's sync folder and its XML manifest, which records a url, ModDate and SyncDate for
 * each synced file and stores the password on the root. The constructor runs init, which finds the
 * base sync directory from the SOAP server's config and appends the user name. If the manifest is
 * absent, init creates it with the given password, then parses it into a DOMlet that every later
 * method works on. preSync compares client dates with the manifest and sorts files into four
 * groups, sync writes uploaded bytes and their entries, and fetch opens stored files for download.
 * preSync and sync save the whole manifest at their end, and every file path passes through
 * createFileHandle, which maps stash: names under the user folder and refuses paths outside it.
 */
package org.tortator.soap.services.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.SimpleNodeList;
import org.tortator.core.dom.XDocument;
import org.tortator.core.dom.XElement;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.XMLWriter;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;
import org.tortator.core.xpath.XPathParser;
import org.tortator.soap.server.ISimpleSoapServer;

public class XoeSyncIOManager 
{
	private static final String CLASS_NAME = "org.tortator.soap.services.sync.XoeSyncIOManager";
	private static final String SYNC_DIRECTORY = "SYNC_DIRECTORY";
	private static final String MANIFEST_XML = "manifest.xml";		
	private static final String FILE_SEPERATOR = System.getProperty ("file.separator");
	/**
	 * One element shared by every caller and created once when the class loads; XoeSync.preSync
	 * returns it when verify fails.
	 */
	static public Element badPasswordElement = (new XDocument ()).createElement ("invalidPassword");
	
	/**
	 * Parsed manifest; preSync and sync change it in place and saveManifest writes it to
	 * manifestPath.
	 */
	private DOMlet manifest;
	private String manifestPath;		
	/**
	 * Holds the base directory only during init, then the user's own folder with the user name
	 * appended; createFileHandle resolves stash: names against it.
	 */
	private String syncDirectory;
	private String usr, pwd;
		
	/**
	 * Runs once from the constructor; every other method reads manifest, manifestPath or
	 * syncDirectory set here.
	 */
	private void init (String usr, String pwd)
		throws XoeSyncConfigException
	{
		System.err.println ("XoeSyncIOManager.init (): user=[" + usr + "]");
		this.usr = usr;
		this.pwd = pwd;
		
		// try to get the config file->Sync directory from Service Locator
	
		ISimpleSoapServer server = (ISimpleSoapServer) ServiceLocator.findImplementor (
									ISimpleSoapServer.INTERFACE);
		if (server == null)
		{
			throw new XoeSyncConfigException ("Cannot find SimpleSoapServer!");
		}
		// In standalone mode the directory is the text of the SyncDir child of the standalone
		// config root; if several exist, the last one wins.
		if (server.getStandAloneMode())
		{
			Node configEl = DOMlet.create ("file://" + server.getStandAloneConfigFile()).getDocumentElement();
			System.err.println ("XoeSyncIOManager.init (): config element [" + 
			                    XMLWriter.getXML (configEl) + "]");			
			for (Node n = configEl.getFirstChild (); n != null; n = n.getNextSibling())
			{
				if (n.getNodeName().equals ("SyncDir"))
				{
					syncDirectory = DOMUtils.getTextContent (n);
				}
			}			
		}		
		else
		{
			// Otherwise the directory is the text of the first child of the root of config.xml in
			// this class's working directory.
			try 
			{
				String configFileS;
				System.err.println ("XoeSyncIOManager.init (): getting config.xml url...");			
				configFileS = Stash.getWorkingDirectory (Class.forName (CLASS_NAME)).toString();
				configFileS = configFileS + "/config.xml";
				System.err.println ("XoeSyncIOManager.init (): getting config element");
				XElement configEl = (XElement) DocumentCache.fetchDocument(configFileS).getDocumentElement();

				System.err.println ("XoeSyncIOManager.init (): getting text node");			
				syncDirectory = DOMUtils.getTextContent(configEl.getFirstChild());			
				System.err.println ("Sync Directory: " + syncDirectory);
			} 
			catch (ClassNotFoundException e)
			{
				throw new XoeSyncConfigException ("Cannot find config.xml for : [" + CLASS_NAME + "]");
			}
		}		
		
		try 
		{
			FileInputStream manifestIn;
			FileOutputStream newManifestOut;
			File manifestFile;
			
			// Create a handle to the manifest file that represents
			// the files this client has already transfered.
			String baseDirectory = syncDirectory;
			syncDirectory += FILE_SEPERATOR + this.usr;
			// Rejects a user name whose folder resolves outside the base, for example one with
			// '..' segments; a name resolving to the base itself passes, since isInside counts
			// equal paths as inside.
			if (!isInside (new File (baseDirectory), new File (syncDirectory)))
			{
				throw new XoeSyncConfigException ("Invalid user directory for : [" + this.usr + "]");
			}
			manifestPath = syncDirectory + FILE_SEPERATOR + MANIFEST_XML;
			System.err.println ("XoeSyncIOManager.init (): creating: [" + manifestPath + "]");
			manifestFile = createFileHandle (manifestPath);
			System.err.println ("done creating: file handle");
			
			// A user folder with no manifest gets one holding the supplied password, so the
			// password used on the first call is the one verify checks from then on.
			if (!manifestFile.exists())
			{
				newManifestOut = new FileOutputStream (manifestFile);				
				
				// Escapes '&' first so the entities added by the later replacements are not
				// escaped again: a"b becomes a&quot;b, whereas escaping '&' last would yield
				// a&amp;quot;b.
				String output = "<syncManifest password=\"" + this.pwd.replace ("&", "&amp;").replace ("\"", "&quot;").replace ("<", "&lt;") + "\" />";				
				newManifestOut.write (output.getBytes ("UTF-8"));
				newManifestOut.close();				
			}
			manifestIn = new FileInputStream (manifestFile);			
			System.err.println ("done creating: file input stream");
			
			// Build a DOMLet of the manifest file.
			System.err.println ("creating DOMLet: [" + manifestPath + "]");
			manifest = DOMlet.create (manifestIn, "syncManifest");
			System.err.println ("done creating DOMLet: [" + manifestPath + "]");
		}
		catch (IOException e)
		{
			// Any IOException here, including one from the canonical-path check, becomes a config
			// exception; manifestPath is still null in the message if the failure came before it
			// was set.
			throw new XoeSyncConfigException ("problem reading manifest file: [" + manifestPath + "]");		
		}		
	}
	
	
	/**************************************************************************
	 * getManifest
	 *
	 * Return the DOMlet that represents the XoeSync Manifest.
	 **************************************************************************/	
	public DOMlet getManifest ()
	{
		return manifest;
	}
		
	
	/**************************************************************************
	 * sync
	 *
	 * This method writes any files that have been modified and updates the 
	 * manifest file to reflect the new sync date.
	 **************************************************************************/
	public String sync (Vector files, Vector fileNames, Vector clientModDates, Vector syncDates)
		throws IOException, XoeSyncConfigException 
	{
		// files, fileNames, clientModDates and syncDates are parallel by index, and the loop runs
		// over files.size(), so the other three must be at least as long.
		for (int i=0; i<files.size(); ++i)
		{
			InputStream is = (InputStream) files.elementAt(i);
			// The upload is read fully before its manifest entry changes, so a read error leaves
			// that entry untouched.
			byte[] bytes = is.readAllBytes();
			
			// Replace a previous Manifest entry					
			SimpleNodeList nl = new SimpleNodeList ();
			XPathContext xc = new XPathContext ();
			xc.pushNode (manifest);
			// XPath.literal quotes the url so quotes inside it cannot break the expression; only
			// the first match is updated.
			XPath xp = XPathParser.singleton.parse ("//file[@url=" + XPath.literal ((String) fileNames.elementAt(i)) + "]");
			xp.evalToNodes (xc,nl);
			
			if (nl.getLength() != 0)
			{
				((XElement) nl.item(0)).setAttribute ("ModDate", (String) clientModDates.elementAt (i));
				((XElement) nl.item(0)).setAttribute ("SyncDate", (String) syncDates.elementAt (i));
			}
			else
			{
				// Write the new manifest entry.			
				XElement syncInfo = (XElement) manifest.createElementNS (null, "file");
				syncInfo.setAttribute ("url", (String) fileNames.elementAt (i));
				syncInfo.setAttribute ("ModDate", (String) clientModDates.elementAt (i));
				syncInfo.setAttribute ("SyncDate", (String) syncDates.elementAt (i));
				manifest.getDocumentElement().appendChild (syncInfo);
			}
			
			// The file is written after its entry changes in memory; if a write throws, the loop
			// stops and saveManifest is skipped, but the edits stay in this cached manager until a
			// later save.
			String filePathName = (String) fileNames.elementAt (i);
			System.err.println ("*************XoeSyncIOManager.sync() file handle: [" + filePathName + "]");
			File file = createFileHandle (filePathName);
			FileOutputStream fos = new FileOutputStream (file);
			fos.write (bytes);
			fos.close();
		}		
		
		// Save failures are only printed, so the caller still receives the success string.
		try
		{
			saveManifest ();
		}
		catch (IOException e)
		{
			e.printStackTrace ();
		}
		
		return "Files transfered.";
	}	
	
	/**
	 * Returns four groups: absent-on-server lists client files with no manifest entry, newer and
	 * older come from compareDates, and absent-on-client lists manifest entries under the same
	 * top-level folders that the client did not send.
	 */
	public Element preSync (Vector fileNames, Vector clientModDates, Vector syncDates)
		throws XoeSyncConfigException
	{
		System.err.println ("XoeSyncIOManager.preSync() start: [" + (new Date()).toString() + "]");
	
		XDocument returnDoc = new XDocument ();
		returnDoc.appendChild (returnDoc.createElement ("preSync"));

		XElement returnDocEl = (XElement) returnDoc.getDocumentElement();

		XElement only_in_server = (XElement) returnDoc.createElementNS (null, "absent-on-server");
		XElement newer = (XElement) returnDoc.createElementNS (null, "newer");
		XElement older = (XElement) returnDoc.createElementNS (null, "older");
		XElement only_in_client = (XElement) returnDoc.createElementNS (null, "absent-on-client");

		returnDocEl.appendChild (only_in_server);
		returnDocEl.appendChild (newer);
		returnDocEl.appendChild (older);
		returnDocEl.appendChild (only_in_client);
		
		Date lastSync = null;
		Date lastClientModDate = null;
		Date lastClientSyncDate = null;
		// One timestamp serves every SyncDate this call writes, so all entries touched in one
		// preSync share it.
		Date sDate = new Date ();
		
		// Build a list of the manifest entries that lie under the top-level
		// folders of the documents being synced.
		Enumeration parents = getURLParents (fileNames);
		// Starts as every manifest entry under those folders; each client file found in the
		// manifest is removed below, so what remains is what the client lacks.
		SimpleNodeList manifestNl = getMissingEntries (parents); 	
		
		NodeList nl = manifest.getDocumentElement().getChildNodes();
		
		// Map the manifest by using a hash.
		Hashtable nl_map = new Hashtable ();
		// Each child of the manifest root is cast to XElement and keyed by url; if two entries
		// share a url, the later one replaces the earlier in the map.
		for (int i=0; i<nl.getLength(); ++i)
		{
			XElement rEl = (XElement) nl.item (i);
			nl_map.put (rEl.getAttribute("url"), rEl);
		}	

		for (int i=0; i<fileNames.size(); ++i)
		{
			String url = (String) fileNames.elementAt (i);
			String clientModDate = (String) clientModDates.elementAt (i);
			XElement notInServer;
			XElement syncInfo = (XElement) nl_map.get (fileNames.elementAt (i));

			// Files the manifest does not know about yet.
			if (syncInfo == null)
			{
				notInServer = (XElement) returnDoc.createElementNS (null, "file");
				notInServer.setAttribute ("url", (String) fileNames.elementAt (i));
				only_in_server.appendChild (notInServer);
				
				System.err.println ("XoeSyncIOManager.preSync(): new file [" + 
				                    fileNames.elementAt (i) + "]");				
			}	
			else 
			{
				// Here we find the set of files that this polling client has performed a 
				// sync operation before.
				
				// A file the client still has is not missing, so drop it from
				// the list of missing manifest entries.
				int indexPos = manifestNl.indexOf (syncInfo);
				
				if (indexPos != -1)
				{
					manifestNl.remove (indexPos);
				}	

				// Get the lastSyncTime and lastModDate.			
				Date lastModDate = new Date (syncInfo.getAttribute ("ModDate"));
				// Dates are parsed from strings with the Date(String) constructor, which throws
				// IllegalArgumentException on a string it cannot parse.
				lastClientModDate = new Date (clientModDate);

				String sDateS = syncInfo.getAttribute ("SyncDate");
				lastSync = new Date (sDateS);
				lastClientSyncDate = new Date ((String) syncDates.elementAt(i));
				
				int result = compareDates (lastClientModDate, lastModDate, lastClientSyncDate, lastSync);
				
				if (result == 1)
				{
					// The client has a newer file, so report it as newer.
					XElement newFile = (XElement) returnDoc.createElementNS (null, "file");
					newFile.setAttribute ("url", (String) fileNames.elementAt (i));
					newer.appendChild (newFile);
				}
				else if (result == -1)
				{
					// This is the case where the server file has a higher mod Date
					// i.e. - it is more up to date then the calling client's version.				
					XElement oldFile = (XElement) returnDoc.createElementNS (null, "file");
					oldFile.setAttribute ("url", (String) fileNames.elementAt (i));
					oldFile.setAttribute ("SyncDate", sDate.toString());
					// Only the manifest's SyncDate moves to now; ModDate keeps the server value,
					// which is also returned.
					oldFile.setAttribute ("ModDate", lastModDate.toString());
					// Change info in the actual manifest (NOT in the output meta data).
					syncInfo.setAttribute ("SyncDate", sDate.toString());
					older.appendChild (oldFile);
				}
				else if (result == 0)
				{		
					System.err.println ("XoeSync.preSync(): unchanged file = [" +
					                    fileNames.elementAt (i) + "]");
				}
			}
		}
		
		System.err.println ("XoeSyncIOManager: Missing Entries filtered num: [" + manifestNl.size() + "]");
		
		// Update the manifest with this new sync date here
		for (int i=0; i<manifestNl.size(); ++i)
		{
			String modDateS = ((XElement) manifestNl.item (i)).getAttribute ("ModDate");
			
			((XElement) manifestNl.item (i)).setAttribute ("SyncDate", sDate.toString());
			XElement notInClient = (XElement) returnDoc.createElementNS (null, "file");
			notInClient.setAttribute ("url", ((XElement) manifestNl.elementAt (i)).getAttribute ("url"));
			
			System.err.println ("XoeSyncIOManager: Missing Entry: [" +
			                    ((XElement) manifestNl.elementAt (i)).getAttribute ("url") + "]");
			
			notInClient.setAttribute ("SyncDate", sDate.toString());
			notInClient.setAttribute ("ModDate", modDateS);
			only_in_client.appendChild (notInClient);
		}
		
		try
		{
			saveManifest ();
		}
		catch (IOException e)
		{
			e.printStackTrace ();
		}
		
		System.err.println ("XoeSyncIOManager.preSync() end: [" + (new Date()).toString() + "]");
		// Returns the root element rather than the document.
		return returnDocEl;
	}
	
	/**************************************************************************
	 * fetch
	 *
	 * This method returns the files designated by the Vector of filenames.
	 **************************************************************************/	
	public Vector fetch (Vector fileNames)
		throws IOException, XoeSyncConfigException
	{
		InputStream is;
		Vector cs = new Vector ();
		
		// Each name must parse as a URL, or MalformedURLException, an IOException, propagates; the
		// same string is then mapped to a file by createFileHandle.
		for (int i=0; i<fileNames.size(); ++i)
		{
			System.err.println ("XoeSync.fetch(): url = [" + fileNames.elementAt (i) + "]");
			URL u = new URL ((String) fileNames.elementAt (i));
			File file = createFileHandle ((String) fileNames.elementAt (i));
			
			is = new FileInputStream (file);
			// The opened stream is handed to the content element and is not closed here.
			cs.addElement (Stash.getFactory ().createContentElement (u, is));
		}		
		
		return cs;
	}
	
	/**************************************************************************
	 * verify
	 *
	 * Checks the user's password against the one stored in the manifest.
	 **************************************************************************/	
	public boolean verify ()
	{
		System.err.println ("XoeSyncIOManager.verify(): checking password");		
		// The password is compared exactly with the root's password attribute; a null pwd makes
		// equals throw NullPointerException.
		if (!pwd.equals (manifest.getDocumentElement().getAttribute ("password")))
		{
			return false;		
		}
		return true;
	}

	/**************************************************************************
	 * getMissingEntries
	 *
	 * Provides a list of manifest Nodes that match the provided parent list.
	 **************************************************************************/
	private SimpleNodeList getMissingEntries (Enumeration parent_list)
	{
		// All parents' matches collect in one list; starts-with matches a plain prefix, so a
		// parent /docs also matches urls under /docs2.
		SimpleNodeList msNl = new SimpleNodeList ();
		XPathContext xc = new XPathContext ();
		xc.pushNode (manifest);
		
		String parent;
		while (parent_list.hasMoreElements())
		{
			parent = (String) parent_list.nextElement();		
			XPath xp = XPathParser.singleton.parse("//file[starts-with(@url," + XPath.literal (parent) + ")]");
			
			System.err.println ("XoeSyncIOManager.getMissingEntries() xpath: //file[starts-with(@url,'" + parent + "')]");
			
			xp.evalToNodes (xc, msNl);
		}	
		return msNl;
	}	

	/**************************************************************************
	 * getURLParents
	 *
	 * Reduces each path URL to its top-level folder (the part before the
	 * second '/') and returns the distinct folders found.
	 **************************************************************************/
	private Enumeration getURLParents (Vector fileNames)
	{
		Hashtable parentHash = new Hashtable ();
		for (int i=0; i<fileNames.size(); ++i)
		{
			String url = (String) fileNames.elementAt (i);
			// For /docs/sub/file.txt the first cut gives /docs/sub, and the loop trims while a
			// later '/' follows the first one, ending at /docs; stash:/docs/a.txt ends at
			// stash:/docs. A name with no '/' makes substring throw
			// StringIndexOutOfBoundsException.
			String parent = url.substring (0, url.lastIndexOf ('/'));
			
			while (parent.lastIndexOf ('/') > parent.indexOf ('/'))
			{
				url = parent;
				parent = url.substring (0, url.lastIndexOf ('/'));
			}
			
			if (parentHash.get (parent) == null)
			{
				parentHash.put (parent, url);
			}
		}
		return parentHash.keys();
	}
	
	/**************************************************************************
	 * createFileHandle
	 *
	 * Given a path, this method creates the associated file handle.
	 **************************************************************************/	
	private File createFileHandle (String filePath)
		throws IOException
	{	
		// A stash: name is taken relative to the user folder: with syncDirectory /data/alice,
		// stash:/docs/a.txt becomes /data/alice/docs/a.txt; other names are used as given and must
		// already lie inside that folder.
		if (filePath.startsWith ("stash:"))
		{
			filePath= filePath.substring (filePath.indexOf ("stash:") + 6);
			filePath = syncDirectory + filePath;
		}
		System.err.println ("XoeSyncIOManager.createFileHandle (): filePath = [" + filePath + "]");

		File f = new File (filePath);
		// The check compares canonical paths, so '..' segments and symbolic links are resolved
		// first.
		if (!isInside (new File (syncDirectory), f))
		{
			throw new IOException ("File is outside of the sync directory: [" + filePath + "]");
		}
		(new File (f.getParent ())).mkdirs ();
		return f;
	}	
	
	private static boolean isInside (File base, File f)
		throws IOException
	{
		String basePath = base.getCanonicalPath ();
		String path = f.getCanonicalPath ();
		if (path.equals (basePath))
		{
			return true;
		}
		// The separator is appended so that a base /data/al does not count as containing
		// /data/alice.
		if (!basePath.endsWith (File.separator))
		{
			basePath = basePath + File.separator;
		}
		return path.startsWith (basePath);
	}
	
	private void saveManifest ()
		throws IOException
	{
		// Rewrites the whole manifest from the in-memory DOM, replacing the file's previous
		// contents.
		OutputStreamWriter osw = new OutputStreamWriter (new FileOutputStream (manifestPath), "UTF-8");
		XMLWriter.write (manifest.getDocumentElement (), osw, true, "UTF-8", true);
		osw.close();
	}
	
	/**
	 * Returns 1 when the client copy is newer, -1 when the server copy is newer and 0 otherwise,
	 * based on the signs of the client-against-server mod-date and sync-date comparisons.
	 */
	private int compareDates (Date lastClientModDate, Date lastServerModDate, 
							  Date lastClientSyncDate, Date lastServerSyncDate)
	{
		int result;		
		
		int modactual = lastClientModDate.compareTo (lastServerModDate);
		int syncactual = lastClientSyncDate.compareTo (lastServerSyncDate);
		////////////////////////////////////////////////////////////////////////////////////		
		
		if ((modactual==0)&&(syncactual==0))
		{
			result=0;		
		}
		// newer
		else if ((modactual>0)&&(syncactual==0))
		{
			result=1;		
		}
		else if ((modactual==0)&&(syncactual>0))
		{
			result=1;
		}
		else if ((modactual>0)&&(syncactual>0))
		{
			result=1;		
		}
		// older
		else if ((modactual<0)&&(syncactual<0))
		{
			result=-1;
		}	
		else if ((modactual<0)&&(syncactual==0))
		{
			result=-1;		
		}
		else if ((modactual==0)&&(syncactual<0))
		{
			result=0;		
		}
		else if ((modactual<0)&&(syncactual>0))
		{
			result=0;		
		}
		// newer mod date but older sync date: older only for the initial sync date
		else if ((modactual>0)&&(syncactual<0))
		{
			// Only a client sync date equal to this fixed date turns this case into -1; any other
			// date gives 0.
			if (lastClientSyncDate.equals (new Date ("Mon Jan 01 00:00:01 PDT 1900")))
			{
				result=-1;
			}
			else
			{
				result=0;
			}
		}
		else
		{		
			result=0;		
		}
		////////////////////////////////////////////////////////////////////////////////////
		return result;
	}	
	
	/**
	 * All the work happens in init, so if it throws, no manager exists for XoeSync to cache.
	 */
	public XoeSyncIOManager (String usr, String pwd)
		throws XoeSyncConfigException
	{
		init (usr, pwd);
	}
}
