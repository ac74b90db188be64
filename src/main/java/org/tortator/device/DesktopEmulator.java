package org.tortator.device;

import java.awt.Dimension;

import org.tortator.core.Engine;

/**
 * The device's screen in a window of a desktop, sized by the bootstrap's "screen" value
 * (width x height, 240x320 when unset).
 */
public class DesktopEmulator extends Emulator {
	protected Dimension getScreenSize() {
		String size = Engine.getConfig("screen", "240x320");
		int x = size.indexOf('x');
		return new Dimension(Integer.parseInt(size.substring(0, x).trim()), Integer.parseInt(size.substring(x + 1).trim()));
	}
}
