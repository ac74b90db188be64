package org.tortator.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import org.tortator.core.device.Device;
import org.tortator.core.device.IAudio;
import org.tortator.core.util.Logger;

/**
 * XoeLineListener listens to LineEvents and passes the audio data of
 * these events to the audio service, which is obtained from the Device.
 * 
 * @see javax.sound.sampled.LineListener
 */
public class XoeLineListener implements LineListener
{
	/**
	 * Shared by all listeners and by the static open and close. It is fetched from Device when
	 * first needed and kept once it is found.
	 */
	static IAudio audio;	

	/**
	 * The listeners not yet collected; the last one collected closes the audio service.
	 */
	static int listeners;

	public XoeLineListener ()
	{
		synchronized (XoeLineListener.class) {
			listeners++;
		}
	}

	/**
	 * Writes the data of DATA events to the audio service and sets the
	 * line format on TYPE events. Other events are only reported.
	 */
	public void update (LineEvent le)
	{
		LineEvent.Type oType = le.getType ();		

		// The lookup is retried on every event until a service is found. Until then, DATA events
		// are dropped and TYPE events are only logged.
		if (audio == null) {
			audio = Device.getAudio ();
		}

		if (oType == SoundStreamEvent.Type.DATA) {
			if (audio != null) {
				try {
					// A DATA event must be a SoundStreamEvent, or this cast throws
					// ClassCastException.
					SoundStreamEvent sse = (SoundStreamEvent) le;
					audio.write (sse.getData (), sse.getOffset (), sse.getLength ());
				} catch (IOException e) {
					// The IOException is rethrown as an Error, so handlers that catch only
					// Exception do not see it.
					throw new Error (e.toString ());
				}
			}
		} else if (oType == SoundStreamEvent.Type.TYPE) {
			// The audio service is opened before its format is set. The event source must be a
			// DataLine to supply that format.
			open ();
			if (audio == null) {
				Logger.log (this, "no audio service found");
			} else {
				AudioFormat format = ((DataLine) le.getSource ()).getFormat ();
				try {
					audio.setFormat (format);
				} catch (IOException e) {
					throw new Error (e.toString ());
				}
			}
		} else if (oType == SoundStreamEvent.Type.LOADING) {
			System.err.println ("XoeLineListener.update (): LOADING event");
		} else if (oType == SoundStreamEvent.Type.COMMENTS) {
			System.err.println ("XoeLineListener.update (): COMMENTS event");
		} else if (oType == SoundStreamEvent.Type.TIME) {
			System.err.println ("XoeLineListener.update (): TIME event");
		} else if (oType == SoundStreamEvent.Type.VOLUME) {
			System.err.println ("XoeLineListener.update (): VOLUME event");
		}
	}

	public static void close ()
	{
		if (audio == null) { 
			audio = Device.getAudio ();
		}

		if (audio == null) {
			Logger.log (XoeLineListener.class, "no audio service found");
		} else {
			audio.close ();
		}
	}

	public static void open ()
	{
		if (audio == null) { 
			audio = Device.getAudio ();
		}

		if (audio == null) {
			Logger.log (XoeLineListener.class, "no audio service found");
		} else {
			try {
				audio.open ();
			} catch (IOException e) {
				throw new Error (e.toString ());
			}
		}
	}

	public void finalize ()
	{
		// When the last listener is collected, the shared audio service is closed.
		synchronized (XoeLineListener.class) {
			if (--listeners == 0) {
				XoeLineListener.close ();
			}
		}
	}
}
