package org.tortator.audio;

import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import org.tortator.audio.codec.MP3Codec;
import org.tortator.core.util.Logger;

/**
 * A line that plays an MP3 stream decoded by MP3Codec. start sends the line's listeners a TYPE
 * event, then the PCM block by block as DATA events, until the stream ends or stop is called;
 * pause holds the blocks back until play. The stream's tags are its comments.
 */
public class MP3SoundStream extends XoeDataLine implements CodecListener
{
	/**
	 * The PCM that MP3Codec gives: 44.1 kHz, 16-bit signed little-endian stereo.
	 */
	static final AudioFormat PCM = new AudioFormat (44100, 16, 2, true, false);
	static final int BLOCK = 4608;

	private final MP3Codec codec = new MP3Codec ();
	private final Vector comments = new Vector ();
	private byte [] first;
	private int firstLength;
	private long frames;
	private boolean paused;
	private boolean stopped;

	public MP3SoundStream ()
	{
		super (null);
	}

	/**
	 * Opens the stream at the URL and decodes it up to its first PCM, so that its tags are known.
	 */
	public void open (URL url) throws IOException
	{
		codec.addCodecListener (this);
		codec.setInputStream (url.openStream ());
		first = new byte [BLOCK];
		do {
			firstLength = codec.read (first, 0, BLOCK);
		} while (firstLength == 0);
	}

	public void open ()
	{
		open (PCM);
	}

	public void codecEvent (String sEvent, Object oData)
	{
		comments.addElement (new Comment (sEvent, String.valueOf (oData)));
	}

	public Comment [] getComments ()
	{
		Comment [] result = new Comment [comments.size ()];
		comments.copyInto (result);
		return result;
	}

	/**
	 * Plays the stream; returns at its end or once stopped.
	 */
	public void start ()
	{
		super.start ();
		send (new LineEvent (this, SoundStreamEvent.Type.TYPE, frames));
		try {
			byte [] block = first;
			int n = firstLength;
			while (n >= 0 && playing ()) {
				if (n > 0) {
					send (new SoundStreamEvent (this, block, 0, n));
					frames += n / PCM.getFrameSize ();
				}
				block = new byte [BLOCK];
				n = codec.read (block, 0, BLOCK);
			}
			codec.close ();
		} catch (IOException e) {
			Logger.log (this, e);
		}
	}

	public synchronized void play ()
	{
		paused = false;
		notifyAll ();
	}

	public synchronized void pause ()
	{
		paused = true;
	}

	public synchronized void stop ()
	{
		super.stop ();
		stopped = true;
		notifyAll ();
	}

	/**
	 * Waits while paused; false once stopped.
	 */
	private synchronized boolean playing ()
	{
		while (paused && !stopped) {
			try {
				wait ();
			} catch (InterruptedException e) {
				return false;
			}
		}
		return !stopped;
	}

	private void send (LineEvent event)
	{
		Object [] all = listeners.toArray ();
		for (int i = 0; i < all.length; i++) {
			((LineListener) all [i]).update (event);
		}
	}

	public int available ()
	{
		return 0;
	}

	public float getLevel ()
	{
		return AudioSystem.NOT_SPECIFIED;
	}

	public int getFramePosition ()
	{
		return (int) frames;
	}

	public long getLongFramePosition ()
	{
		return frames;
	}

	public long getMicrosecondPosition ()
	{
		return frames * 1000000 / 44100;
	}
}
