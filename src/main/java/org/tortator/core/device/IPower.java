package org.tortator.core.device;

import org.tortator.core.services.IService;

/**
 * The device's power: backlight and battery.
 */
public interface IPower extends IService {
	void setBacklight(int level);

	/**
	 * -1 when unknown.
	 */
	long getBatteryTimeRemaining();

	boolean hasExternalPower();
}
