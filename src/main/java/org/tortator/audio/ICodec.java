package org.tortator.audio;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

import org.tortator.core.services.IService;

/**
 * This interface defines a basic codec (decoder) or decompression engine
 * as a service.
 *
 * @see Codec
 */
public interface ICodec extends IService
{
	/**
	 * Sends a codec event to the associated listener.
	 */
	public void codecEvent (String sEvent, Object oData);

	/**
	 * add a new codec event listener.
	 */
	public void addCodecListener (CodecListener listener);

	/**
	 * remove codec event listener.
	 *
	 * @param listener the listener to remove
	 */
	public void removeCodecListener (CodecListener listener);

	/**
	 * Returns an array of supported input formats.
	 */
	public AudioFormat.Encoding[] getInputFormats();

	/**
	 * Returns an array of supported output formats.
	 */
	public AudioFormat.Encoding[] getOutputFormats();

	/**
	 * Open all underlying system resources.
	 * The codec is now ready for the first read.
	 */
	public void openCodec ();

	/**
	 * read unencoded audio data.
	 *
	 * @param abData the buffer into which the data is read.
	 * @param iOffset the buffer offset
	 * @param iLength the maximum number of bytes to read
	 *
	 * @return the number of bytes read
	 *
	 * @throws IOException if an I/O error occurs.
	 */
	public int readCodec (byte abData [], int iOffset, int iLength) throws IOException;

	/**
	 * Close all underlying system resources.
	 */
	public void closeCodec ();
}
