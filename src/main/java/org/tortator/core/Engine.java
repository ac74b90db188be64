package org.tortator.core;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.tortator.core.content.Stash;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.packages.PackageManager;
import org.tortator.core.packages.XoePackage;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.Logger;

/**
 * Starts the program. The bootstrap file named by the system property xoe.bootstrap gives the
 * stash folder, the configuration values and the packages installed at boot:
 *
 * <pre>
 * &lt;bootstrap&gt;
 *   &lt;stash dir="../stash"/&gt;                       (relative to the bootstrap file)
 *   &lt;config name="beep" value="file:/etc/beep.raw"/&gt;
 *   &lt;package&gt;org/tortator/package.xml&lt;/package&gt;  (a package description on the class path)
 * &lt;/bootstrap&gt;
 * </pre>
 *
 * Then the package archives kept in the stash are installed, and the first IShell that the
 * packages provide is started.
 */
public class Engine {
	private static final String VERSION = "1.0";

	private static final Hashtable config = new Hashtable();
	private static File stashDirectory;

	public static String getVersion() {
		return VERSION;
	}

	public static String getConfig(String key, String defaultValue) {
		String value = (String) config.get(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * The folder on disk that holds the stash.
	 */
	public static File getStashDirectory() {
		return stashDirectory;
	}

	/**
	 * Reads the bootstrap file and installs its packages.
	 */
	public static void boot(File bootstrap) throws Exception {
		File base = bootstrap.getAbsoluteFile().getParentFile();
		Element root = DOMlet.create(bootstrap.toURI().toURL().toString()).getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			if (e.getTagName().equals("stash"))
				stashDirectory = new File(base, e.getAttribute("dir")).getCanonicalFile();
			else if (e.getTagName().equals("config"))
				config.put(e.getAttribute("name"), e.getAttribute("value"));
		}
		Stash.registerURLHandler();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals("package")) {
				String path = n.getTextContent().trim();
				URL description = Engine.class.getClassLoader().getResource(path);
				if (description == null)
					throw new IllegalStateException("no package description " + path + " on the class path");
				PackageManager.install(new XoePackage(description));
			}
		}
		if (stashDirectory != null)
			PackageManager.installStored();
	}

	public static void main(String[] args) throws Exception {
		File bootstrap = new File(System.getProperty("xoe.bootstrap", "conf/bootstrap.xml")).getAbsoluteFile();
		// Services that read the bootstrap's folder (the SOAP server) get it as an absolute path.
		System.setProperty("xoe.bootstrap", bootstrap.getPath());
		boot(bootstrap);
		IShell shell = (IShell) ServiceLocator.findImplementor(IShell.INTERFACE);
		if (shell == null)
			Logger.log(Engine.class, "no shell installed; services keep running");
		else
			shell.start();
	}
}
