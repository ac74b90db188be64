package org.tortator.core;

import org.tortator.core.services.IService;

/**
 * What the engine starts once the boot packages are installed.
 */
public interface IShell extends IService {
	String INTERFACE = IShell.class.getName();

	void start();
}
