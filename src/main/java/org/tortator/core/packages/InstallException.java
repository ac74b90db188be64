package org.tortator.core.packages;

/**
 * A package's install script failed.
 */
public class InstallException extends Exception {
	public InstallException(String message) {
		super(message);
	}
}
