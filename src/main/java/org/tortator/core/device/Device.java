package org.tortator.core.device;

import org.tortator.core.services.ServiceLocator;

/**
 * The device's services, found by their interfaces.
 */
public class Device {
	/**
	 * The sound output, or null when no service offers it.
	 */
	public static IAudio getAudio() {
		return (IAudio) ServiceLocator.findImplementor(IAudio.class.getName());
	}
}
