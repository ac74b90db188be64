/*
 * Specializes the base device screen so its default rotation is always zero.
 */
package org.tortator.device.bootcd;

public class Screen extends org.tortator.device.Screen {

	@Override
	public int getDefaultRotation() {
		return 0;
	}

}
