package org.tortator.audio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;

import org.w3c.dom.Document;

/**
 * This class implements an input-stream filter for a codec (decoder) or
 * decompression engine. The codec is opened when its InputStream is set
 * with setInputStream (). All reads are passed on to readCodec ().
 *
 * This is an abstract class and can not be instantiated. You need to implement
 * these methods:
 * <ul>
 *         <li>init(Document): initializes the codec</li>
 *         <li>openCodec() / closeCodec(): open/close the underlying system
 *             resources</li>
 *         <li>readCodec(): read an unencoded byte stream.</li>
 *         <li>getInterfaces(String): parameterized interfaces.</li>
 *         <li>getFeatures(String): features.</li>
 *         <li>getInformation(): global properties of the codec.</li>
 * </ul>
 * @see        java.io.FilterInputStream
 */
public abstract class Codec extends FilterInputStream implements ICodec
{
	/**
	 * Shared one-byte buffer for read(); read() locks this codec so that concurrent single-byte
	 * reads never overwrite it while another read is using it.
	 */
	private byte[] single = new byte [1];
	/**
	 * Holds at most one listener, and adding a listener replaces the current one.
	 */
	private CodecListener listener;

	/**
	 * Names of the interfaces this codec offers as a service.
	 */
	public static final String [] INTERFACES = { ICodec.class.getName () };

	/**
	 * The codec has no InputStream until setInputStream.
	 */
	protected Codec ()
	{
		super (null);
	}

	/**
	 * The codec will close all underlying system resources 
	 * (such as file handles) and the InputStream.
	 *
	 * @throws IOException if an I/O error occurs.
	 */
	public void close () throws IOException
	{
		// Checking in makes close repeatable: a second close, or finalize after close, does
		// nothing, and a codec that never got a stream skips closeCodec.
		if (in != null) {
			// closeCodec runs before the stream is closed, so the codec can still reach in while
			// it releases its resources.
			closeCodec ();
			in.close ();
			in = null;
		}
	}

	protected void finalize () throws Throwable
	{
		// Releases the codec's resources if it was never closed explicitly.
		close ();
		super.finalize ();
	}

	/**
	 * Reads the next byte of data from the inputstream (the codec).
	 * The value byte is returned as an int in the range 0 to 255.
	 *
	 * This method calls the readCodec () method.
	 *
	 * @throws IOException if an I/O error occurs.
	 */
	public int read () throws IOException
	{
		synchronized (this) {
			// Any result other than one byte, including 0 or -1, is reported as end of stream. The
			// 0xFF mask turns a signed byte such as -1 into 255.
			return (read (single, 0, 1) != 1) ? -1:
			        single [0] & 0xFF;
		}
	}

	/**
	 * Reads up to len bytes of data from the input stream into an array
	 * of bytes. An attempt is made to read as many as len bytes, but a
	 * smaller number may be read, possibly zero. The number of bytes
	 * actually read is returned as an integer.
	 *
	 * This method calls the readCodec () method.
	 *
	 * @param abData the buffer into which the data is read.
	 * @param iOffset the buffer offset
	 * @param iLength the maximum number of bytes to read
	 *
	 * @throws IOException if an I/O error occurs.
	 */
	public int read (byte abData [], int iOffset, int iLength) throws IOException
	{
		// The arguments are not checked here, so readCodec receives the range exactly as given.
		return readCodec (abData, iOffset, iLength);
	}

	/**
	 * This method sets the codec-inputstream and opens the codec.
	 * The Codec can only have one InputStream at a time.
	 *
	 * @throws IOException if the codec already has an inputstream.
	 */
	public void setInputStream (InputStream in) throws IOException
	{
		// in is set before openCodec, so the codec can already read from it while opening. A null
		// argument leaves the codec without a stream, so setInputStream can be called again.
		if (this.in == null) {
			this.in = in;
			openCodec ();
		} else {
			throw new IOException ("codec already has inputstream");
		}
	}

	/**
	 * Sends a codec event to the associated listener.
	 */
	public void codecEvent (String sEvent, Object oData)
	{
		// Events sent while no listener is set are dropped.
		if (listener != null) {
			listener.codecEvent (sEvent, oData);
		}
	}

	/**
	 * Sets the CodecListener of this codec, replacing any previous one.
	 *
	 * @param listener the listener to add
	 */
	public synchronized void addCodecListener (CodecListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Removes the codec listener, whichever listener is given.
	 *
	 * @param listener the listener to remove
	 */
	public synchronized void removeCodecListener (CodecListener listener)
	{
		this.listener = null;
	}

	/**
	 * Returns an array of supported input formats.
	 */
	public abstract AudioFormat.Encoding[] getInputFormats();

	/**
	 * Returns an array of supported output formats.
	 */
	public abstract AudioFormat.Encoding[] getOutputFormats();

	/**
	 * Open all underlying system resources. 
	 * The codec is now ready for the first read.
	 */
	public abstract void openCodec ();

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
	public abstract int readCodec (byte abData [], int iOffset, int iLength) throws IOException;

	/**
	 * Close all underlying system resources.
	 * This is called automatically when the codec is closed 
	 * or garbage-collected.
	 */
	public abstract void closeCodec ();

	/**
	 * Initialize the codec.
	 */
	public abstract void init (Document dom) throws Exception;

	/**
	 * Returns an array of functionalities.
	 */
	public abstract String [] getFunctionalities();

	/**
	 * Returns an array of parameterized interfaces.
	 */
	public abstract String [] getInterfaces (String sType);

	/**
	 * Returns an array of features.
	 */
	public abstract String [] getFeatures (String sType);

	/**
	 * Returns the global properties of the codec.
	 */
	public abstract String [] getInformation ();
}
