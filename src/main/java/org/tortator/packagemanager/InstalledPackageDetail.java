/*
 * Builds the detail page for one installed package from a deep copy of the details.xhtml template.
 * It fills the template's named fields from the package description and appends the package's
 * XHTML description. The page's href callback opens an upgrade search or an uninstall
 * confirmation, and passes any other link to the owning document holder's href callback. After an
 * upgrade succeeds, the nested helper finds the package again by name and shows a fresh detail
 * page for it, or shows the index page if no installed package has that name.
 */
package org.tortator.packagemanager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.w3c.dom.Node;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.Callback;
import org.tortator.core.dom.XDocument;
import org.tortator.core.packages.PackageDescription;
import org.tortator.core.packages.PackageManager;
import org.tortator.core.packages.Proviso;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.servlet.XoeServlet;

public class InstalledPackageDetail {
	private XDocument m_doc = null;
	DocumentViewer m_viewer = null;
	PackageDescription m_pkg = null;

	private URL m_wd;

	public XDocument getDocument(){
		return m_doc;
	}

	/**
	 * Registered as the "success" callback of an upgrade results page; it holds the package name
	 * but not the version, so it finds whatever version is installed after the upgrade.
	 */
	class CallbackHelper implements Callback {
		String m_pname;
		DocumentViewer m_dv;

		public void invoke (Node n, Object o) {
			XDocument doc = null;
			PackageDescription pkg = null;
			PackageDescription [] list = PackageManager.getInstalledPackages();
			// Linear scan over the installed packages; the first entry whose name matches wins.
			for (int i = 0; i < list.length; ++i) {
				if (list[i].getName().equals(m_pname)) {
					pkg = list[i];
					break;
				} 
			}
			if (pkg == null) { // done with this page
				try {
					doc = DocumentCache.fetchDocument(new URL(Stash.getWorkingDirectory(InstalledPackageDetail.class),"index.xhtml"));
				} catch (MalformedURLException e) {
					Logger.log(this, e);
				}
			} else { // back to this page for new package
				// A new page is built rather than reusing this one, so the fields show the newly
				// installed version.
				doc = (new InstalledPackageDetail(m_dv,pkg.getName(),pkg.getVersion().toString())).getDocument();
			}
			m_dv.setDocument(doc);
		}
		CallbackHelper (DocumentViewer dv, String pname){
			super();
			m_dv = dv;
			m_pname = pname;
		}
	}

	public InstalledPackageDetail (DocumentViewer dv, String name, String version) {
		super();
		m_wd = Stash.getWorkingDirectory(InstalledPackageDetail.class);
		m_viewer = dv;
		m_pkg = PackageManager.getDescription(name,version);
		try {
			// The cached template is deep-cloned so the field filling and appends below change a
			// copy, not the document held by DocumentCache.
			m_doc = (XDocument) DocumentCache.fetchDocument(new URL(m_wd,"details.xhtml")).cloneNode(true);
		} catch (MalformedURLException e) {
			Logger.log(this, e);
		}

		// Each key names a field in the template that populateFields fills with the mapped value.
		Hashtable map = new Hashtable();
		map.put("title",m_pkg.getFriendlyName()+" "+m_pkg.getVersion());
		map.put("package-uri",m_pkg.getPackageURI());
		map.put("vendor",m_pkg.getVendor());
		map.put("maintainerName",m_pkg.getMaintainerName());
		map.put("maintainerEmail",m_pkg.getMaintainerEmail());
		map.put("copyrightYear",m_pkg.getCopyrightYear());
		map.put("copyrightHolder",m_pkg.getCopyrightHolder());
		// Joins the names of the provided provisos with ", ", for example "a" and "b" give "a, b";
		// an empty list gives "".
		String provides = "";
		for (int i = 0; i < m_pkg.getProvides().size(); i++)
			provides += (i > 0 ? ", " : "") + ((Proviso) m_pkg.getProvides().elementAt(i)).getName();
		map.put("provides",provides);
		XoeServlet.populateFields(m_doc,map);

		// The template must contain an element with id "description"; the children of the imported
		// description are appended to it, not its root element.
		Node frag = XPath.findFirstNode(m_doc,"//*[@id='description']");
		frag.appendChild(DOMUtils.cloneChildrenAsFragment(m_doc.importNode(m_pkg.getXHTMLDescription(),true)));

		// Links are matched by prefix, so any href starting with "upgrade" or "uninstall" takes
		// those branches.
		m_doc.setCallback("href",new Callback() { // to handle upgrade/uninstall
				public void invoke (Node n, Object o) {
					if (((String)o).startsWith("upgrade")) {
						XDocument doc = (new QueryResultsPage(m_viewer,PackageManager.search(m_pkg.getUpgradeQuery()))).getDocument();
						// On success, the helper rebuilds this package's detail page, or shows the
						// index if the package is gone.
						doc.setCallback("success",new CallbackHelper(m_viewer,m_pkg.getName()));
						m_viewer.setDocument(doc);
					} else if (((String)o).startsWith("uninstall")) {
						m_viewer.setDocument((new UninstallConfirm(m_viewer,m_pkg)).getDocument());
					} else {
						((XDocument)n.getOwnerDocument()).getDocumentHolder().getCallback("href").invoke(n,o);
					}
				}
			});
	}
}
