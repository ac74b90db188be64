package org.tortator.core.packages;

/**
 * A package, or a section of it, that cannot be installed.
 */
public class InstallException extends Exception {
	public InstallException(String message) {
		super(message);
	}

	public InstallException(Throwable cause, XoePackage p, String message) {
		super(p + ": " + message, cause);
	}
}
