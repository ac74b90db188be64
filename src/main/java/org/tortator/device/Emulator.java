/*
 * Abstract screen base for emulators: subclasses give their screen size, and get zero rotation by
 * default and a new frame per call.
 */
package org.tortator.device;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;

public abstract class Emulator extends Screen {

	abstract protected Dimension getScreenSize();

	public int getDefaultRotation() {
		return 0;
	}

	protected Window getWindow() {
		// The title uses getClass(), so it shows the concrete subclass name, not Emulator.
		return new Frame(getClass().getName()) {
			// paint directly, without clearing the background first
			@Override
			public void update(final Graphics g) {
				paint(g);
			}
		};
	}

	protected Emulator() {
	}
}
