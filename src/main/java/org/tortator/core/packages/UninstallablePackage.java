package org.tortator.core.packages;

/**
 * A package that a search found and that cannot be installed, with the reason.
 */
public class UninstallablePackage {
	private final PackageDescription target;
	private final String reason;

	public UninstallablePackage(PackageDescription target, String reason) {
		this.target = target;
		this.reason = reason;
	}

	public PackageDescription getTargetPackage() {
		return target;
	}

	public String getReasonString() {
		return reason;
	}
}
