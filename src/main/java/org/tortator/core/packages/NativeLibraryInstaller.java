/*
 * Loads the native libraries that a package's native section names when the package is installed.
 * install walks the root's children, takes each element in NAMESPACE, and resolves each library
 * child to a platform file name. It then searches the java.library.path folders in order and
 * passes the first existing file to the helper. The other handler methods return empty values or
 * do nothing, so this section adds no requires, conflicts or provides, and uninstall does nothing.
 */
package org.tortator.core.packages;

import java.io.File;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Loads the native libraries a package brings, named in its section
 * &lt;native xmlns="http://www.tortator.org/installer/native"&gt;&lt;library name="html"/&gt;&lt;/native&gt;,
 * from the first folder of java.library.path that holds them.
 */
public class NativeLibraryInstaller implements IPackageXMLHandler {
	public static final String NAMESPACE = "http://www.tortator.org/installer/native";

	private final INativeInstallerHelper helper = new NativeInstallerHelper();

	public void install(XoePackage p, Proviso[] exemptions) throws InstallException {
		Element root = p.getDescription().getDocument().getDocumentElement();
		for (Node s = root.getFirstChild(); s != null; s = s.getNextSibling())
			if (s instanceof Element && NAMESPACE.equals(s.getNamespaceURI()))
				for (Node n = s.getFirstChild(); n != null; n = n.getNextSibling())
					if (n instanceof Element && "library".equals(n.getLocalName()))
						load(p, ((Element) n).getAttribute("name"));
	}

	private void load(XoePackage p, String name) throws InstallException {
		// Maps a bare name to the platform's file name; for example, "html" becomes libhtml.so on
		// Linux and html.dll on Windows.
		String file = System.mapLibraryName(name);
		String[] dirs = System.getProperty("java.library.path", "").split(File.pathSeparator);
		for (int i = 0; i < dirs.length; i++) {
			File f = new File(dirs[i], file);
			// Only a regular file counts. The first folder that holds one wins, and a link failure
			// there is not retried in later folders.
			if (f.isFile()) {
				try {
					helper.load(f.getAbsolutePath());
					return;
				} catch (UnsatisfiedLinkError e) {
					throw new InstallException(e, p, "cannot load " + f);
				}
			}
		}
		// PackageManager.install catches this and uninstalls the package again.
		throw new InstallException(null, p, "no " + file + " on java.library.path");
	}

	public void uninstall(XoePackage p, Proviso[] exemptions) {
	}

	public void verify(XoePackage p, Proviso[] exemptions) {
	}

	public void setPackage(XoePackage p) {
	}

	public String getNamespaceURI() {
		return NAMESPACE;
	}

	public String[] getHandlerPredependencies() {
		return new String[0];
	}

	public Dependency buildDependency(Element e) throws PackageDescriptionException {
		// Any dependency element in this namespace makes the description unreadable.
		throw new PackageDescriptionException("no dependencies on native libraries");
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

	public void init(Document config) {
	}

	public String[] getFunctionalities() {
		return new String[] { "packagexmlhandler" };
	}

	public String[] getInterfaces(String functionality) {
		return new String[] { INTERFACE };
	}

	public String[] getFeatures(String functionality) {
		// PackageManager.getHandler finds this handler by this "ns" feature pair.
		return new String[] { "ns", NAMESPACE };
	}

	public String[] getInformation() {
		return null;
	}
}
