/*
 * Turns the screen; INTERFACE holds this interface's class name.
 */
package org.tortator.core.device;

import org.tortator.core.services.IService;

/**
 * Turns the screen: rotations in degrees.
 */
public interface IScreenRotate extends IService {
	String INTERFACE = IScreenRotate.class.getName();

	int getRotation();

	void setRotation(int degrees);

	int[] getSupportedRotations();

	int getDefaultRotation();
}
