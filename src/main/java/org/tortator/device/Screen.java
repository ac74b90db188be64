/*
 * Shows a full-screen window that first displays a boot splash with a status line fed by the
 * logger, then swaps it for a double-buffered container on the first getScreen call. init must run
 * before getScreen or setRotation, since both use the window it creates. Rotation turns degrees
 * into a quarter-turn code for the AWT extension and swaps the window's width and height when the
 * orientation flips.
 */
package org.tortator.device;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URL;

import kaffe.awt.AWT;

import org.w3c.dom.Document;
import org.tortator.core.content.Stash;
import org.tortator.core.device.IScreen;
import org.tortator.core.device.IScreenRotate;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.ILogger;
import org.tortator.core.util.Logger;

public abstract class Screen implements IScreen, IScreenRotate {

	Window window;
	private Container screen;
	Image background;
	String status = "";
	private ILogger logger;
	private PrintWriter out;
	
	/**
	 * Repaint requests go straight to paint rather than through the default update.
	 */
	protected Window getWindow() {
		return new Window((Frame) null) {
			public void update(Graphics g) {
				paint(g);
			}
		};
	}
	
	public Container getScreen() {
		synchronized (this) {
			// Only the first call, made under the lock, builds the container and removes the
			// splash, its status writer and its state.
			if (screen == null) { 
				// double-buffered container replacing the boot splash
				screen = new Container() {
					private Image img;
					private Graphics gra;
					// The off-screen image matches the container size and is built on the first
					// paint or after a resize has cleared it. Children are drawn into it, then
					// copied in one drawImage.
					public void paint(Graphics g) {
						Image img = this.img;
						Graphics gra = this.gra;
						if (gra == null || img == null) {
							Dimension d = getSize();
							img = createImage(d.width, d.height);
							gra = img.getGraphics();
							this.img = img;
							this.gra = gra;
						}
						long before = System.currentTimeMillis();
						super.paint(gra);
						long after = System.currentTimeMillis();
						g.drawImage(img, 0, 0, null);
						Logger.log(this, "paint time " + (after - before) + "ms");
					}
					// A size change drops the buffer so the next paint rebuilds it at the new
					// size. A move that keeps the size reuses it.
					public void reshape(int x, int y, int w, int h) {
						Dimension d = getSize();
						if (d.width != w || d.height != h) {
							img = null;
							gra = null;
						}
						super.reshape(x, y, w, h);
					}
					// Each added component goes to the centre of the BorderLayout, so it fills the
					// screen area.
					public Component add(Component c) {
						super.add(c, "Center");
						return c;
					}
				};
				screen.setLayout(new BorderLayout());
				window.removeAll();
				window.add(screen, "Center");
				window.validate();
				background = null;
				status = "";
				if (logger != null) {
					logger.unregister(out, ILogger.STATUS);
					logger = null;
					out = null;
				}
			}
		}
		return screen;
	}


	/**
	 * Loads background.jpg from the working directory, adding a trailing slash if the path lacks
	 * one. Returns null when there is no directory or the URL is malformed.
	 */
	protected Image getBootingImage() {
		URL dir = Stash.getWorkingDirectory(getClass());
		if (dir != null) {
			String url = dir.toString();
			if (!url.endsWith("/"))
				url += "/";
			String imageUrl = url + "background.jpg";
			try {
				return Toolkit.getDefaultToolkit().getImage(new URL(imageUrl));
			} catch (java.net.MalformedURLException e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	protected Dimension getScreenSize() {
		return Toolkit.getDefaultToolkit().getScreenSize();
	}
	
	public int getRotation() {
		// Extension codes 0 to 3 map to 0, 90, 180 and 270 degrees. Any other code reports 0.
		switch (AWT.extension.getScreenRotation()) {
			case 0: 	return 0;
			case 1: 	return 90;
			case 2: 	return 180;
			case 3: 	return 270;
			default: return 0;
		}
	}
	
	public void setRotation(int rotation) {
		int code;
		// Degrees round down to a quarter turn: 135 gives code 1, negatives give 0 and 400 gives
		// 3.
		if (rotation < 90)
			code = 0;
		else if (rotation < 180)
			code = 1;
		else if (rotation < 270)
			code = 2;
		else
			code = 3;
		
		// Switching from code 1 to 2 gives an XOR of 3 with the low bit set, so the sides swap.
		// Switching from 0 to 2 gives 2, so they don't.
		int oldCode = AWT.extension.getScreenRotation();
		AWT.extension.setScreenRotation(code);
		Dimension d = window.getSize();
		window.invalidate();
		// swap width and height when switching between portrait and landscape
		if (((oldCode ^ code) & 0x01) == 1) { int width = d.width; d.width = d.height; d.height = width; }
		window.setBounds(0, 0, d.width, d.height);
	}
	
	public int[] getSupportedRotations() {
		return new int[] { 0, 90, 180, 270 };
	}

	public int getDefaultRotation() {
		return 90;
	}
	
	public void init(Document config) {
		window = getWindow();
		setRotation(getDefaultRotation());
		background = getBootingImage();
		MediaTracker tracker = new MediaTracker(window);
		tracker.addImage(background, 0);
		// Waits for the splash to load so the first paint shows it. An interrupt simply ends the
		// wait.
		try { tracker.waitForAll(); } catch (InterruptedException ignore) {}
		window.add(new Component() {
			public void paint(Graphics g) {
				g.drawImage(background, 0, 0, this);
				FontMetrics f = g.getFontMetrics();
				int w = f.stringWidth(status);
				int h = f.getHeight();
				Dimension d = getSize();
				// Centres the status text near the bottom edge. On a 320-wide window, text 100
				// wide starts at x 110.
				int x = (d.width - w) / 2;
				int y = d.height - h;
				g.drawString(status, x, y);
			}
		}, "Center");
		window.setSize(getScreenSize());
		window.setVisible(true);
		this.logger = (ILogger) ServiceLocator.findImplementor(ILogger.INTERFACE);
		if (logger != null) {
			// shows the latest log message as the boot status line
			out = new PrintWriter(new java.io.CharArrayWriter(), true) {
				// Each char-array write replaces the status with that text and repaints. println
				// is overridden to do nothing.
				public void write(char[] arr, int offset, int count) {
					status = new String(arr, offset, count);
					window.repaint();
				}
				public void println() {
				}
				
			};
			logger.register(out, ILogger.STATUS);
		}
	}

	public String[] getFunctionalities() {
		return new String[] { 
			"screen", "rotate"
		};
	}

	/**
	 * Unknown functionality names return null.
	 */
	public String[] getInterfaces(String functionality) {
		if (functionality.equals("screen"))
			return new String[] { IScreen.INTERFACE };
		else if (functionality.equals("rotate"))
			return new String[] { IScreenRotate.INTERFACE };
		return null;
	}

	public String[] getFeatures(String interfaceName) {
		return null;
	}

	public String[] getInformation() {
		return null;
	}

}
