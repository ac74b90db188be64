package org.tortator.core.content;

import java.io.IOException;

/**
 * A stash location that cannot be read or written.
 */
public class StashException extends IOException {
	public StashException(String message) {
		super(message);
	}
}
