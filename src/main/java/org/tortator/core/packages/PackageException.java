package org.tortator.core.packages;

/**
 * A package that cannot be installed or read.
 */
public class PackageException extends Exception {
	public PackageException(String message) {
		super(message);
	}

	public PackageException(Throwable cause, String message) {
		super(message, cause);
	}
}
