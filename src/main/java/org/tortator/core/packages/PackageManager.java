package org.tortator.core.packages;

import java.util.Vector;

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
		pkg.postInstall();
		Logger.log(PackageManager.class, "installed " + pkg);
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
