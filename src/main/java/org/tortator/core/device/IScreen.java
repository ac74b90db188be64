package org.tortator.core.device;

import java.awt.Container;

import org.tortator.core.services.IService;

/**
 * The device's screen: the container the shell and dialogs are shown in.
 */
public interface IScreen extends IService {
	String INTERFACE = "org.tortator.core.device.IScreen";

	Container getScreen();
}
