package org.tortator.audio;

import java.io.IOException;

import javax.sound.sampled.FloatControl;

import org.tortator.core.device.Device;
import org.tortator.core.device.IAudio;

/**
 * The {@code XoeControl} class is used to
 * pass the volume value from Java to the system.
 * This class implements a FloatControl using the audio service for
 * changing the system volume.  
 * 
 * @see javax.sound.sampled.FloatControl
 */
public class XoeControl extends FloatControl
{
	/**
	 * Range 0 to 256 in steps of 1, starting at 100. setVolume maps this range to a percentage of
	 * MAX.
	 */
	static final float MIN = 0;
	static final float MAX = 256;
	static final float PRECISION = 1;
	static final float INITIAL = 100;

	/**
	 * The control type of this control.
	 */
	public static class Type extends FloatControl.Type
	{
		public static final Type VOLUME = new Type ("VOLUME");

		String xoeControlType;

		protected Type (String sXoeControlType)
		{
			super (sXoeControlType);
			this.xoeControlType = sXoeControlType;
		}
	}

	/**
	 * Shared by all instances, and every constructor call reassigns it from Device.
	 */
	static IAudio audio;

	/**
	 * Sets the system volume; the value (0 to MAX) is passed on in percent of MAX.
	 */
	public void setVolume (int iValue)
	{
		try {
			// Float division, then truncation: 128 gives 50, 256 gives 100, and 100 gives 39.0625,
			// truncated to 39.
			int iPercent = (int) ((iValue / MAX) * 100);
			audio.setVolume (iPercent);
		} catch (IOException e) {
			// A failed call is only printed, and the caller is not told.
			e.printStackTrace ();
		}
	}

	public XoeControl ()
	{
		super (new XoeControl.Type ("volume"), MIN, MAX, PRECISION, 1, INITIAL, "dB");
		audio = Device.getAudio ();
	}
}
