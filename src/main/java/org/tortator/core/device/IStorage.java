package org.tortator.core.device;

import java.io.IOException;

import org.tortator.core.services.IService;

/**
 * The device's storage: its disks and their sizes in bytes.
 */
public interface IStorage extends IService {
	String[] getStorageDevices() throws IOException;

	long getSize(String device) throws IOException;
}
