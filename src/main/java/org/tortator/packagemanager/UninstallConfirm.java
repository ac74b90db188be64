package org.tortator.packagemanager;

import org.w3c.dom.Node;
import org.tortator.core.dom.Callback;
import org.tortator.core.dom.XDocument;
import org.tortator.core.packages.PackageDescription;
import org.tortator.core.packages.PackageManager;
import org.tortator.display.dom.DocumentViewer;

/**
 * Asks whether to uninstall a package: Yes uninstalls it and shows the installed packages, No goes
 * back to its details.
 */
public class UninstallConfirm {
	private XDocument m_doc = null;

	public XDocument getDocument(){
		return m_doc;
	}

	public UninstallConfirm (final DocumentViewer dv, final PackageDescription pkg) {
		m_doc = new MessageBox(dv,"Uninstall","Uninstall "+pkg+"?",new String[]{"Yes","No"},new Callback() {
				public void invoke (Node n, Object o) {
					if ("Yes".equals(o)) {
						PackageManager.uninstall(PackageManager.getPackage(pkg.getPackageURI()));
						dv.setDocument(new InstalledPackages(dv).getDocument());
					} else {
						dv.setDocument(new InstalledPackageDetail(dv,pkg.getName(),pkg.getVersion()).getDocument());
					}
				}
			}).getDocument();
	}
}
