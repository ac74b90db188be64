/*
 * Turns a sync response element into an upload list and a download list. init runs four queries
 * against the element: children of absent-on-server and newer sections become content loaded
 * through Stash for the send list. Children of older and absent-on-client sections become URL
 * strings for the fetch list, with their ModDate kept and their SyncDate stored in SyncManager.
 * All this happens once in the constructor, and the getters return the live collections rather
 * than copies.
 */
package org.tortator.syncmanagement;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.tortator.core.content.Stash;
import org.tortator.core.content.StashException;
import org.tortator.core.dom.SimpleNodeList;
import org.tortator.core.dom.XElement;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;
import org.tortator.core.xpath.XPathParser;

public class SyncManifest {

	private Vector toSend;
	private Vector toFetch;
	/**
	 * Maps each fetch-list URL string to its ModDate text; a URL listed twice keeps the later
	 * value but appears twice in toFetch.
	 */
	private Hashtable fetchModDates;
	
	private void init( Element e ) 
		throws StashException, MalformedURLException, IOException {

		toSend = new Vector();
		toFetch = new Vector();
		fetchModDates = new Hashtable();
		
		XPathContext xpc = new XPathContext();
		// Pushing e makes it the context node for every query below.
		xpc.pushNode( e );
		// send these elements to the server
		// send elements absent on the server
		XPath xp = XPathParser.singleton.parse( "//absent-on-server/*" );
		SimpleNodeList nl = new SimpleNodeList();
		xp.evalToNodes( xpc, nl );
		for(int i=0; i<nl.getLength(); i++ ) {
			XElement xe = ( XElement )nl.item(i);
			String locator = xe.getAttribute("url");
			toSend.addElement(Stash.fetch(locator));
		}		
		// send more recent elements to server
		xp = XPathParser.singleton.parse( "//newer/*" );
		nl = new SimpleNodeList();
		xp.evalToNodes( xpc, nl );
		for(int i=0; i<nl.getLength(); i++ ) {
			XElement xe = ( XElement )nl.item(i);
			String locator = xe.getAttribute("url");
			toSend.addElement(Stash.fetch(locator));
		}		
		// retrieve more recent elements from server
		xp = XPathParser.singleton.parse( "//older/*" );
		nl = new SimpleNodeList();
		xp.evalToNodes( xpc, nl );
		for(int i=0; i<nl.getLength(); i++ ) {
			XElement xe = ( XElement )nl.item(i);
			String locator = xe.getAttribute("url");
			String modDate = xe.getAttribute("ModDate");
			String syncDate = xe.getAttribute("SyncDate");
			// The deprecated Date(String) constructor parses this text and throws
			// IllegalArgumentException if it cannot.
			Date d = new Date( syncDate );
			// Recorded globally before any fetch happens, replacing an earlier date for the same
			// URL; a malformed locator aborts construction here.
			SyncManager.addSyncDate( new URL( locator ), d );
			toFetch.addElement(locator);
			fetchModDates.put( locator, modDate );
		}		
		// retrieve elements absent on client
		xp = XPathParser.singleton.parse( "//absent-on-client/*" );
		nl = new SimpleNodeList();
		xp.evalToNodes( xpc, nl );
		for(int i=0; i<nl.getLength(); i++ ) {
			XElement xe = ( XElement )nl.item(i);
			String locator = xe.getAttribute("url");
			String modDate = xe.getAttribute("ModDate");
			String syncDate = xe.getAttribute("SyncDate");
			SyncManager.addSyncDate( new URL( locator ), new Date( syncDate ) );
			toFetch.addElement(locator);
			fetchModDates.put( locator, modDate );
		}		
	}
	
	public Vector getSendList() {
		return toSend;
	}

	public Vector getFetchList() {
		return toFetch;
	}

	public Hashtable getFetchModDates() {
		return fetchModDates;
	}

	public SyncManifest( Element e ) throws StashException, MalformedURLException, IOException {
		init( e );
	}
}
