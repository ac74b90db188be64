package kaffe.awt;

import java.awt.KeyboardFocusManager;
import java.awt.TextComponent;

/**
 * Stands in for the Kaffe VM's own AWT class: lastTextComponentTgt is the text component that
 * last had the keyboard focus.
 */
public class AWT {
	public static TextComponent lastTextComponentTgt;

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
}
