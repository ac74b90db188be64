/*
 * Builds a page listing packages that cannot be installed, with one copy of the template's
 * "details" block per package showing its package URI and reason string. The block is taken out of
 * the template and used as a stamp: its name and reason fields are overwritten for each package,
 * then a deep copy is appended.
 */
package org.tortator.packagemanager;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.XDocument;
import org.tortator.core.packages.SearchResults;
import org.tortator.core.packages.UninstallablePackage;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.core.util.XMLWriter;
import org.tortator.display.dom.DocumentViewer;

public class UnavailablePackages {
	private XDocument   m_doc	= null;
	private DocumentViewer       m_viewer = null;
	private URL	    m_wd	= Stash.getWorkingDirectory( 
      InstalledPackageDetail.class);
	 private UninstallablePackage[] m_pkgs = null;
	 private SearchResults      m_results = null;
	 
	 public XDocument getDocument()
	{
	return m_doc;
	}

	public UnavailablePackages(DocumentViewer dv, UninstallablePackage[] pkgs ) {
       m_viewer = dv;
    try {
    	// The cached template is cloned so that removing and appending nodes leaves the cache
    	// untouched.
    	m_doc = (XDocument) DocumentCache.fetchDocument(
    			new URL(m_wd, "unavailable.xhtml")).cloneNode(true);	
    } catch (MalformedURLException x) {
      Logger.log(this, x);
    }
    
    Node details = m_doc.getElementById("details");
    Element name = m_doc.getElementById("name");
    Element reason= m_doc.getElementById("reason");
    Node detailsParent = details.getParentNode();
    // Detaching the original first means that an empty array leaves no details block on the page.
    detailsParent.removeChild(details);
    
    m_pkgs = pkgs;
    for (int i = 0; i < m_pkgs.length; i++) 
    {
      DOMUtils.setTextContent(name,m_pkgs[i].getTargetPackage().getPackageURI());
      DOMUtils.setTextContent(reason,m_pkgs[i].getReasonString());
      // A deep copy freezes the current text, so the next iteration's overwrite does not affect
      // blocks already appended.
      detailsParent.appendChild(details.cloneNode(true));
    }
    Logger.log(this,XMLWriter.getXML(m_doc));
  }
}
