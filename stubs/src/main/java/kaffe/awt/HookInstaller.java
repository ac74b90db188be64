package kaffe.awt;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Stands in for the Kaffe VM's installer of the AWT mouse hook, over the JDK's event queue: a
 * queue pushed in front of the system one hands each mouse event to the hook first, as the
 * component under the pen (a lightweight one too) gets it, and drops it when the hook consumes it.
 */
public class HookInstaller {
	private static MouseHook hook;
	private static boolean pushed;

	/**
	 * Installs a hook in place of the one before (null removes it).
	 *
	 * @return the hook installed before
	 */
	public static synchronized MouseHook installMouseHook(MouseHook newHook) {
		MouseHook old = hook;
		hook = newHook;
		if (!pushed && newHook != null) {
			Toolkit.getDefaultToolkit().getSystemEventQueue().push(new EventQueue() {
				protected void dispatchEvent(AWTEvent e) {
					MouseHook h = hook;
					if (h == null || !(e instanceof MouseEvent) || !h.intercept(target((MouseEvent) e)))
						super.dispatchEvent(e);
				}
			});
			pushed = true;
		}
		return old;
	}

	private static MouseEvent target(MouseEvent e) {
		Component c = e.getComponent();
		Component at = c instanceof Container ? ((Container) c).findComponentAt(e.getX(), e.getY()) : null;
		return at == null || at == c ? e : SwingUtilities.convertMouseEvent(c, e, at);
	}
}
