package org.tortator.core.packages;

/**
 * A package description that cannot be read.
 */
public class PackageDescriptionException extends Exception {
	public PackageDescriptionException(String message) {
		super(message);
	}
}
