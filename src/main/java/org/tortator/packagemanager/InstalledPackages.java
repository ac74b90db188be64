/*
 * Lists installed packages on a deep copy of the show.xhtml template, sorted by name. Each package
 * becomes a link that carries its name and version as query parameters. The page's href callback
 * reads these parameters back to open InstalledPackageDetail, and passes any other link to the
 * owning document holder's href callback.
 */
package org.tortator.packagemanager;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Comparator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.Callback;
import org.tortator.core.dom.XDocument;
import org.tortator.core.packages.PackageDescription;
import org.tortator.core.packages.PackageManager;
import org.tortator.core.util.Logger;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.servlet.XoeServlet;

public class InstalledPackages {

	/**
	 * Id of the template element that receives the links.
	 */
	private final String INSTALLED_LIST = "INSTALLED_LIST";

	private XDocument m_doc = null;
	private DocumentViewer m_viewer = null;

	/**
	 * Templates are resolved against InstalledPackageDetail's working directory, so all package
	 * manager pages share one directory.
	 */
	private URL m_wd = Stash.getWorkingDirectory(InstalledPackageDetail.class);

	public XDocument getDocument(){
		return m_doc;
	}
	public InstalledPackages (DocumentViewer dv){
		// Defaults to every installed package.
		this(dv,PackageManager.getInstalledPackages());
	}

	public InstalledPackages (DocumentViewer dv, PackageDescription [] list){
		super();
		m_viewer = dv;
		try {
			m_doc = (XDocument) DocumentCache.fetchDocument(new URL(m_wd,"show.xhtml")).cloneNode(true);
		} catch (MalformedURLException e) {
			Logger.log(this, e);
		}
		Element ul = (Element) m_doc.getElementById(INSTALLED_LIST);
		// Arrays.sort sorts the caller's array in place and is stable, so entries with equal names
		// keep their incoming order.
		Arrays.sort(list, new Comparator () {
				public int compare (Object o1, Object o2) {
					PackageDescription p1 = (PackageDescription) o1;
					PackageDescription p2 = (PackageDescription) o2;
					return p1.getName().compareTo(p2.getName());
				}
			});
		for (int i = 0; i < list.length; ++i) {
			// Each entry is an XHTML "a" element followed by a "br" element, both appended
			// directly to the container.
			Element li = (Element) ul.appendChild(m_doc.createElementNS("http://www.w3.org/1999/xhtml","a"));
			// Names and versions are URL-encoded so characters such as "&" or spaces cannot break
			// the query; for example name "my pkg" with version "1.0" gives
			// installedDetail?pkgname=my+pkg&pkgver=1.0.
			li.setAttribute("href","installedDetail?"+"pkgname="+URLEncoder.encode(list[i].getName())+"&"+
						"pkgver="+URLEncoder.encode(list[i].getVersion().toString()));
			li.appendChild(m_doc.createTextNode(list[i].getName()+" "+list[i].getVersion()));
			ul.appendChild(m_doc.createElementNS("http://www.w3.org/1999/xhtml","br"));
		}
		m_doc.setCallback("href",new Callback(){
				public void invoke (Node n, Object o) {
					// This prefix must match the href written above.
					if (((String)o).startsWith("installedDetail?")){
						String pkgname = XoeServlet.getURLParameter((String)o,"pkgname");
						String pkgver = XoeServlet.getURLParameter((String)o,"pkgver");
						m_viewer.setDocument((new InstalledPackageDetail(m_viewer,pkgname,pkgver)).getDocument()); 
					} else {
						 ((XDocument)n.getOwnerDocument()).getDocumentHolder().getCallback("href").invoke(n,o);
					}
				}
			});
	}
}
