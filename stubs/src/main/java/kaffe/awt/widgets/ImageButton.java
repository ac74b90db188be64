/*
 * Stand-in for the Kaffe VM's kaffe.awt.widgets.ImageButton: a button that shows an image, or
 * its label while it has none. A tap on it leaves the keyboard focus where it was, so the edit
 * menu acts on the text field last used.
 */
package kaffe.awt.widgets;

import java.awt.Button;
import java.awt.Graphics;
import java.awt.Image;

public class ImageButton extends Button {
	private Image image;

	public ImageButton(Image image) {
		this.image = image;
		setFocusable(false);
	}

	public void paint(Graphics g) {
		if (image != null)
			g.drawImage(image, 0, 0, this);
	}
}
