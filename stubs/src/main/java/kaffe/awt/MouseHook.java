package kaffe.awt;

import java.awt.event.MouseEvent;

/**
 * Stands in for the Kaffe VM's AWT mouse hook: it sees every mouse event before the component
 * it is meant for.
 */
public interface MouseHook {
	/**
	 * @return true when the hook consumed the event, which then goes no further
	 */
	boolean intercept(MouseEvent e);
}
