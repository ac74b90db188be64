package kaffe.awt;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.TextComponent;

/**
 * Stands in for the Kaffe VM's own AWT class: lastTextComponentTgt is the text component that
 * last had the keyboard focus; extension gives the device's AWT extras (screen rotation,
 * component size and insets, background painting) done with the plain JDK AWT; getTheme the
 * look of the components.
 */
public class AWT {
	public static TextComponent lastTextComponentTgt;

	public static final Extension extension = new Extension();

	private static Object theme;

	static {
		try {
			KeyboardFocusManager focus = KeyboardFocusManager.getCurrentKeyboardFocusManager();
			if (focus.getFocusOwner() instanceof TextComponent)
				lastTextComponentTgt = (TextComponent) focus.getFocusOwner();
			focus.addPropertyChangeListener("focusOwner", e -> {
				if (e.getNewValue() instanceof TextComponent)
					lastTextComponentTgt = (TextComponent) e.getNewValue();
			});
		} catch (java.awt.HeadlessException e) {
			// no display: nothing gets the focus
		}
	}

	public static synchronized Object getTheme() {
		if (theme == null)
			theme = new com.fenbetro.awt.theme.Theme();
		return theme;
	}

	public static class Extension {
		private int rotation;

		public int getScreenRotation() {
			return rotation;
		}

		public void setScreenRotation(int rotation) {
			this.rotation = rotation;
		}

		public int getWidth(Component c) {
			return c.getWidth();
		}

		public int getHeight(Component c) {
			return c.getHeight();
		}

		/**
		 * The room a component's frame takes around its content: a container's insets; for a
		 * widget, its border, and the arrow of a choice.
		 */
		public Insets getInsets(Component c) {
			if (c instanceof Container)
				return ((Container) c).getInsets();
			if (c instanceof Choice)
				return new Insets(5, 6, 5, 26);
			return c instanceof Button ? new Insets(5, 8, 5, 8) : new Insets(2, 2, 2, 2);
		}

		/**
		 * Fills the component with the background it shows: its own or its parent's.
		 */
		public void paintBackground(Component c, Graphics g) {
			Color bg = c.getBackground();
			if (bg == null)
				return;
			Color old = g.getColor();
			g.setColor(bg);
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
			g.setColor(old);
		}
	}
}
