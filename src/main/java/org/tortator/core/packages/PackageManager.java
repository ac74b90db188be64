package org.tortator.core.packages;

import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import org.tortator.core.Engine;
import org.tortator.core.IShell;
import org.tortator.core.content.Stash;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.services.SimpleServiceQuery;
import org.tortator.core.util.Logger;

/**
 * Installs packages and knows which are installed.
 */
public class PackageManager {
	private static final Vector installed = new Vector();

	/**
	 * Has the handlers of its sections install them, then starts the package's services,
	 * registers them and runs its install scripts.
	 */
	public static void install(XoePackage pkg) throws Exception {
		installed.addElement(pkg);
		String[] sections = pkg.getSections();
		for (int i = 0; i < sections.length; i++) {
			IPackageXMLHandler h = getHandler(sections[i]);
			if (h == null)
				Logger.log(PackageManager.class, pkg + ": no handler for " + sections[i]);
			else {
				h.setPackage(pkg);
				h.install(pkg, new Proviso[0]);
			}
		}
		IService[] services = pkg.startServices();
		for (int i = 0; i < services.length; i++)
			ServiceLocator.registerService(services[i]);
		addAppEntries(pkg, services);
		pkg.postInstall();
		Logger.log(PackageManager.class, "installed " + pkg);
	}

	/**
	 * Each application of the package (other than a shell) gets an entry in the user's apps
	 * folder: a link named after the package to its xoe-config, unless one of that name is there.
	 */
	private static void addAppEntries(XoePackage pkg, IService[] services) {
		for (int i = 0; i < services.length && Engine.getStashDirectory() != null; i++) {
			String[] f = services[i].getFeatures("application");
			if (services[i] instanceof IShell || f == null || f.length < 2 || !"config".equals(f[0]) || f[1] == null)
				continue;
			try {
				URL entry = new URL("stash:/home/default/apps/" + pkg.getName() + ".lnk");
				if (!Stash.contains(entry))
					Stash.put(Stash.getFactory().createContentElement(entry, ("<lnk src=\"" + f[1] + "\"/>").getBytes("UTF-8")));
			} catch (IOException e) {
				Logger.log(PackageManager.class, e);
			}
		}
	}

	/**
	 * Runs its install scripts' preUninstall, unregisters the package's services and has its
	 * section handlers take back what they installed.
	 */
	public static void uninstall(XoePackage pkg) {
		pkg.preUninstall();
		IService[] services = pkg.getServices();
		for (int i = 0; i < services.length; i++)
			ServiceLocator.unregisterService(services[i]);
		String[] sections = pkg.getSections();
		for (int i = 0; i < sections.length; i++) {
			IPackageXMLHandler h = getHandler(sections[i]);
			if (h != null)
				h.uninstall(pkg, new Proviso[0]);
		}
		installed.removeElement(pkg);
		Logger.log(PackageManager.class, "uninstalled " + pkg);
	}

	private static IPackageXMLHandler getHandler(String namespace) {
		SimpleServiceQuery query = new SimpleServiceQuery("packagexmlhandler", IPackageXMLHandler.INTERFACE);
		query.addFeature("ns", namespace);
		return (IPackageXMLHandler) ServiceLocator.findService(query);
	}

	static XoePackage[] getPackages() {
		XoePackage[] all = new XoePackage[installed.size()];
		installed.copyInto(all);
		return all;
	}

	/**
	 * The installed package with the URI, or null.
	 */
	public static XoePackage getPackage(String packageURI) {
		XoePackage[] all = getPackages();
		for (int i = 0; i < all.length; i++)
			if (all[i].getPackageURI().equals(packageURI))
				return all[i];
		return null;
	}

	public static PackageDescription[] getInstalledPackages() {
		XoePackage[] all = getPackages();
		PackageDescription[] result = new PackageDescription[all.length];
		for (int i = 0; i < all.length; i++)
			result[i] = all[i].getDescription();
		return result;
	}
}
