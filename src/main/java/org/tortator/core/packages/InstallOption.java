package org.tortator.core.packages;

/**
 * One way to install a package: the packages it newly installs (those it needs first, itself
 * last), the installed packages it replaces by newer ones (pairs of installed and new), and the
 * installed packages that must go.
 */
public class InstallOption {
	private final PackageDescription primary;
	private final PackageDescription[] newInstalls;
	private final PackageDescription[][] replacements;
	private final PackageDescription[] uninstalls;

	public InstallOption(PackageDescription primary, PackageDescription[] newInstalls, PackageDescription[][] replacements,
		PackageDescription[] uninstalls) {
		this.primary = primary;
		this.newInstalls = newInstalls;
		this.replacements = replacements;
		this.uninstalls = uninstalls;
	}

	public PackageDescription getPrimary() {
		return primary;
	}

	public PackageDescription[] getNewInstalls() {
		return newInstalls;
	}

	public PackageDescription[][] getReplacements() {
		return replacements;
	}

	public PackageDescription[] getUninstalls() {
		return uninstalls;
	}
}
