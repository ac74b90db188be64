package org.tortator.audio;

import java.util.Vector;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * The {@code XoeLine} class is used to
 * hold and provide access to Audiocontrols in java. 
 * This class implements a Line which represents the resource for
 * a stream to enter or leave the Xoe Platform.
 *
 * @see javax.sound.sampled.Line
 */
public class XoeLine implements Line
{
	Vector listeners = new Vector ();
	/**
	 * This flag is static, so open and close on any XoeLine change isOpen() for every line.
	 */
	static boolean isOpen;
	static final Line.Info XOE_LINE = new Line.Info (XoeLine.class);
	static final Control[] EMPTY_CONTROL = new Control [0];
	/**
	 * One slot is shared by all lines. Each getControls call puts a new XoeControl in it, and
	 * getControl returns whatever is there at that moment, calling getControls while it is empty.
	 */
	static final XoeControl[] XOE_CONTROLS = new XoeControl [1];

	public Control [] getControls ()
	{
		XOE_CONTROLS [0] = new XoeControl (); 
		return XOE_CONTROLS;
	}

	public boolean isControlSupported (Control.Type oType)
	{
		// Types are compared by identity, so only XoeControl.Type.VOLUME itself matches.
		if (oType == XoeControl.Type.VOLUME) {
			return true;
		} else {
			return false;
		}
	}

	public Control getControl (Control.Type volumeType)
	{
		if (volumeType == XoeControl.Type.VOLUME) {
			return XOE_CONTROLS [0] != null ? XOE_CONTROLS [0] : getControls () [0];
		} else {
			return null;
		}
	}

	public void open ()
	{
		isOpen = true;
	}

	public void close ()
	{
		isOpen = false;
	}

	public boolean isOpen ()
	{
		return isOpen;
	}

	public Info getLineInfo ()
	{
		return XOE_LINE;
	}

	/**
	 * Adds a listener to this line.
	 * The new listener will instantly receive an {@link LineEvent} of
	 * type {@code  OPEN}.
	 *
	 * @param listener - the line-listener to add
	 */
	public synchronized void addLineListener (LineListener listener)
	{
		listeners.addElement (listener);
		// The OPEN event is sent with frame position -1 whether or not the line is open, while
		// this line's lock is held.
		listener.update (new LineEvent (this, LineEvent.Type.OPEN, -1));
	}

	/**
	 * Removes the specified line listener.
	 * The removed listener will instantly receive an {@link LineEvent} of
	 * type {@code  CLOSE}.
	 *
	 * @param listener - the line-listener to remove
	 */
	public synchronized void removeLineListener (LineListener listener)
	{
		listeners.removeElement (listener);
		// The CLOSE event is sent even if the listener was never registered.
		listener.update (new LineEvent (this, LineEvent.Type.CLOSE, -1));
	}
}
