package org.tortator.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Mixer;

public abstract class XoeDataLine extends XoeLine implements DataLine
{
	AudioFormat format; 
	int bufferSize;
	boolean isRunning;
	boolean isActive;
	Mixer mixer;

	public void start ()
	{
		isRunning = true;
	}

	public void stop ()
	{
		isRunning = false;
	}

	public boolean isRunning ()
	{
		return isRunning;
	}

	public boolean isActive ()
	{
		return isActive;
	}

	public void frain ()
	{
	}

	public void flush ()
	{
	}

	public void drain ()
	{
	}

	abstract public int available (); 

	abstract public float getLevel ();

	abstract public int getFramePosition ();

	abstract public long getMicrosecondPosition ();

	public int getBufferSize ()
	{
		return bufferSize;
	}

	public AudioFormat getFormat ()
	{
		return format;
	}

	/**
	 * Opens the line with the specified format and desired buffer size, causing the line to acquire any
	 * required system resources and become operational.
	 */
	public void open (AudioFormat format, int bufferSize)
	{
		// The size is stored before delegating because open(format) leaves bufferSize unchanged.
		// Calling open(format) alone keeps the previous size.
		this.bufferSize = bufferSize;
		this.open (format);
	}

	/**
	 * Opens the line with the specified format, causing the line to acquire any required
	 * system resources and become operational.
	 */
	public void open (AudioFormat format)
	{
		this.format = format;
		// isActive follows open and close, while isRunning changes only through start and stop.
		isActive = true;
		// XoeLine is marked open only after the format and the active state are set.
		super.open ();
	}

	public void close ()
	{
		// isActive is cleared here, and XoeLine clears the flag that isOpen() reports.
		isActive = false;
		super.close ();
	}

	protected XoeDataLine (Mixer mixer)
	{
		this.mixer = mixer;
	}
}
