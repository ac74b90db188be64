package org.tortator.core.packages;

/**
 * An expiry that cannot be read.
 */
public class ExpirationVerifierException extends Exception {
	public ExpirationVerifierException(String message) {
		super(message);
	}
}
