/*
 * AWT container that paints a black background, then its children, and centers its first child at
 * that child's preferred size, also reporting that size as its own (0 by 0 when empty).
 */
package org.tortator.input.virtual;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

public class VirtualHolder extends Container {
	public void	layout() {
		Dimension d = getSize();
		if (getComponentCount() >= 1) {
			Component c = getComponent(0);
			Dimension size = c.getPreferredSize();
			// A 100x60 child in a 300x200 holder is placed at (100, 70).
			c.setBounds((d.width-size.width)/2, (d.height-size.height)/2, size.width, size.height);
			}
		}
	
	public void	paint(Graphics g) {
		Dimension d = getSize();
		g.setColor(Color.black);
		g.fillRect(0, 0, d.width, d.height);
		super.paint( g);
		}
	
	public Dimension	preferredSize() {
		if (getComponentCount() >= 1) return getComponent(0).getPreferredSize();
		return new Dimension(0, 0);
		}
	
	VirtualHolder() {
		}
	}
