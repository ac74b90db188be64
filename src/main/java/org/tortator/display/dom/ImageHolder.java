package org.tortator.display.dom;

/**
 * What an image that ImageFactory loads is handed to.
 */
public interface ImageHolder {
	/**
	 * @param url the URL asked for
	 * @param image the image, or null when it could not be loaded
	 */
	void imageDeliver(String url, java.awt.Image image);
}
