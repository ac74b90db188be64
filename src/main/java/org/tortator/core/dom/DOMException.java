package org.tortator.core.dom;

/**
 * The DOM's own exception; unchecked, as org.w3c.dom's is.
 */
public class DOMException extends org.w3c.dom.DOMException {
	public DOMException(short code, String message) {
		super(code, message);
	}

	static DOMException notSupported(String what) {
		return new DOMException(NOT_SUPPORTED_ERR, what);
	}
}
