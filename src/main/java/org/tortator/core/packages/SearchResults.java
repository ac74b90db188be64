package org.tortator.core.packages;

/**
 * What a search found: the options to install, the matches already installed and the matches
 * that cannot be installed.
 */
public class SearchResults {
	private final InstallOption[] installable;
	private final PackageDescription[] installed;
	private final UninstallablePackage[] uninstallable;

	public SearchResults(InstallOption[] installable, PackageDescription[] installed, UninstallablePackage[] uninstallable) {
		this.installable = installable;
		this.installed = installed;
		this.uninstallable = uninstallable;
	}

	public InstallOption[] getInstallablePackages() {
		return installable;
	}

	public PackageDescription[] getInstalledPackages() {
		return installed;
	}

	public UninstallablePackage[] getUninstallablePackages() {
		return uninstallable;
	}
}
