/*
 * Reads icons.xml from a package's working directory on install and registers each listed image
 * with IconManager under a file suffix, a MIME type, or both. On uninstall it asks IconManager to
 * drop that package as a provider. It serves the "packagexmlhandler" functionality for its own
 * namespace and lists the resource installer namespace as a predependency. Requires, conflicts,
 * provides and verification contribute nothing.
 */
package org.tortator.packages;

import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.packages.Dependency;
import org.tortator.core.packages.IPackageXMLHandler;
import org.tortator.core.packages.InstallException;
import org.tortator.core.packages.PackageDescriptionException;
import org.tortator.core.packages.Proviso;
import org.tortator.core.packages.XoePackage;
import org.tortator.core.util.Logger;
import org.tortator.core.util.XMLWriter;
import org.tortator.core.xpath.XPath;
import org.tortator.display.IconManager;

public class IconInstaller implements IPackageXMLHandler {
	public static final String NAMESPACE = "http://www.tortator.org/installer/icon";
	public static final String ICONS_FILENAME = "icons.xml";
	XoePackage xoePackage;

	public String[] getHandlerPredependencies() {
		return new String[] { "http://tortator.org/installer/resource" };
	}

	/**
	 * Every dependency element in this namespace is rejected, with its XML included in the
	 * message.
	 */
	public Dependency buildDependency(Element e) throws PackageDescriptionException {
		throw new PackageDescriptionException("Unrecognized dependency type:\n" + XMLWriter.getXML(e));
	}

	public void init(Document d) {
	}

	public String[] getFunctionalities() {
		return new String[] { "packagexmlhandler" };
	}

	public String[] getInterfaces(String functionality) {
		return functionality.equals("packagexmlhandler") ? new String[] { IPackageXMLHandler.INTERFACE } : null;
	}

	public String[] getFeatures(String functionality) {
		// Features are a key/value pair: "ns" followed by this handler's namespace URI.
		return functionality.equals("packagexmlhandler") ? new String[] { "ns", getNamespaceURI() } : null;
	}

	public String[] getInformation() {
		return null;
	}

	public String getNamespaceURI() {
		return NAMESPACE;
	}

	public void setPackage(XoePackage p) {
		xoePackage = p;
	}

	public Vector generateRequires() {
		return null;
	}

	public Vector generateConflicts() {
		return null;
	}

	public Vector generateProvides() {
		return null;
	}

	public void verify(XoePackage p, Proviso[] excemptions) {
	}

	public void install(XoePackage p, Proviso[] excemptions) throws InstallException {
		try {
			URL wd = Stash.getWorkingDirectory(p);
			URL url = new URL(wd, ICONS_FILENAME);
			ContentElement ce = Stash.fetch(url);
			// A package without icons.xml is not an error; install simply does nothing.
			if (ce == null) return;
			NodeList list = XPath.findNodes(DOMlet.create(ce.getInputStream(), ICONS_FILENAME), "icons/icon");
			int length = list.getLength();
			for (int i = 0; i < length; i++) {
				Element n = (Element) list.item(i);
				String suffix = n.getAttribute("suffix");
				String mimetype = n.getAttribute("mimetype");
				String srcname = n.getAttribute("src");
				// An IOException for one entry is logged and the loop moves on. If the suffix
				// registration fails, that entry's mimetype registration is skipped too.
				try {
					// a missing attribute comes back as an empty string
					if (suffix != null && suffix.length() > 0) installIcon(p, suffix, srcname);
					if (mimetype != null && mimetype.length() > 0) installIcon(p, mimetype, srcname);
				} catch (IOException e) {
					Logger.log(this, "failed to install icon mapping: " + srcname);
				}
			}
		} catch (IOException e) {
			// Only IOExceptions from locating, fetching or parsing icons.xml end up here, wrapped
			// as an install failure.
			throw new InstallException(e, p, "An error occurred while searching for " + ICONS_FILENAME);
		}
	}

	/**
	 * src is resolved against the working directory, so "img/doc.png" becomes that directory plus
	 * img/doc.png. A src that fetches nothing is logged and skipped rather than thrown.
	 */
	private void installIcon(XoePackage p, String distinction, String src) throws IOException {
		URL src_url = new URL(Stash.getWorkingDirectory(p), src);
		if (Stash.fetch(src_url) != null) {
			IconManager.setIcon(distinction, src_url, p);
		} else {
			Logger.log(this, "Ignoring icon mapping " + distinction + " with invalid url: " + src_url);
		}
	}

	public void uninstall(XoePackage p, Proviso[] excemptions) {
		IconManager.removeProvider(p);
	}
}
