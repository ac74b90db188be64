package org.tortator.core.packages;

import java.util.Vector;

import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.Logger;

/**
 * Installs packages and knows which are installed.
 */
public class PackageManager {
	private static final Vector installed = new Vector();

	/**
	 * Starts the package's services, registers them and runs its install scripts.
	 */
	public static void install(XoePackage pkg) throws Exception {
		installed.addElement(pkg);
		IService[] services = pkg.startServices();
		for (int i = 0; i < services.length; i++)
			ServiceLocator.registerService(services[i]);
		pkg.postInstall();
		Logger.log(PackageManager.class, "installed " + pkg);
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
