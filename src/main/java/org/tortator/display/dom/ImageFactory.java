package org.tortator.display.dom;

import java.awt.Canvas;
import java.awt.EventQueue;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.tortator.core.util.Logger;

/**
 * Loads images on a thread of its own and hands each to its holder on the event thread. Images
 * are kept by URL, so a page that shows one many times loads it once.
 */
public class ImageFactory {
	private static final Hashtable images = new Hashtable();
	/** Pending loads: URL, holder, URL, holder, ... */
	private static final Vector queue = new Vector();
	private static java.lang.Thread loader;

	/**
	 * The image if it is already loaded; it is handed to the holder in any case, null when it
	 * cannot be loaded.
	 */
	public static Image getImage(String url, ImageHolder holder) {
		if (url == null)
			return null;
		Image img = (Image) images.get(url);
		if (img != null) {
			deliver(url, img, holder);
			return img;
		}
		synchronized (queue) {
			queue.addElement(url);
			queue.addElement(holder);
			if (loader == null) {
				loader = new java.lang.Thread("images") {
					public void run() {
						work();
					}
				};
				loader.setDaemon(true);
				loader.start();
			}
			queue.notifyAll();
		}
		return null;
	}

	/**
	 * Drops the loads not yet begun.
	 */
	public static void stop() {
		queue.removeAllElements();
	}

	private static void work() {
		while (true) {
			String url;
			ImageHolder holder;
			synchronized (queue) {
				while (queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				url = (String) queue.remove(0);
				holder = (ImageHolder) queue.remove(0);
			}
			Image img = (Image) images.get(url);
			if (img == null && (img = load(url)) != null)
				images.put(url, img);
			deliver(url, img, holder);
		}
	}

	private static Image load(String url) {
		try {
			InputStream in = new URL(url).openStream();
			byte[] bytes;
			try {
				bytes = in.readAllBytes();
			} finally {
				in.close();
			}
			Image img = Toolkit.getDefaultToolkit().createImage(bytes);
			MediaTracker mt = new MediaTracker(new Canvas());
			mt.addImage(img, 0);
			mt.waitForID(0);
			return mt.isErrorID(0) ? null : img;
		} catch (Exception e) {
			Logger.log(ImageFactory.class, url + ": " + e);
			return null;
		}
	}

	private static void deliver(final String url, final Image img, final ImageHolder holder) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				holder.imageDeliver(url, img);
			}
		});
	}
}
