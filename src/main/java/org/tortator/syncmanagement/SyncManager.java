/*
 * Keeps one process-wide table, reached through static methods, mapping each URL to the date it
 * was last synchronized; the ContentElement overloads key by the element's URL, so both forms
 * share entries.
 */
package org.tortator.syncmanagement;

import java.net.URL;
import java.util.Date;
import java.util.Hashtable;

import org.tortator.core.content.ContentElement;

public class SyncManager {

  /**
   * Hashtable rejects null keys and values, so a null URL or date throws here.
   */
  private static Hashtable syncDates = new Hashtable(); 
  
  public static Date getNow() {
  	return new Date();
 	}
 	
	public static Date getSyncDate( URL url ) {
		return ( Date )syncDates.get( url );
 	} 	

	public static Date getSyncDate( ContentElement ce ) {
		return ( Date )syncDates.get( ce.getURL() );
 	} 	

	public static void addSyncDate( URL url, Date d ) {
		syncDates.put( url, d );
 	} 	

	public static void addSyncDate( ContentElement ce, Date d ) {
		syncDates.put( ce.getURL(), d );
 	} 	
 		
 public static String BEGINNING_OF_TIME = "Mon Jan 01 00:00:01 PDT 1900";
}
