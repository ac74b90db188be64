package org.tortator.core.device;

import java.io.IOException;

import org.tortator.core.services.IService;

/**
 * The device's memory and clock.
 */
public interface ISystem extends IService {
	/**
	 * The total RAM in megabytes.
	 */
	long getTotalRAM() throws IOException;

	void setTimeMillis(long millis) throws IOException;
}
