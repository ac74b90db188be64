package org.tortator.audio;

import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;

/**
 * The {@code SoundStreamEvent} class defines 
 * an event which indicates a the state of an Audiostream.
 */
public class SoundStreamEvent extends LineEvent
{
	/**
	 * The {@code Type} inner class identifies what kind of
	 * event occurred on a stream.  There are six
	 * predefined stream event types:&nbsp;{@code DATA}, {@code LOADING},
	 * {@code TYPE}, {@code COMMENTS}, {@code TIME} and {@code VOLUME}.
	 *
	 * @see SoundStreamEvent
	 */
	public static class Type extends LineEvent.Type
	{
		/**
		 * Specifies that audio data is passed with the event.
		 */
		public static final Type DATA = new Type ("data");

		/**
		 * Specifies that the stream is loading.
		 */
		public static final Type LOADING = new Type ("loading");

		/**
		 * Specifies that the stream {@code Type} which was
		 * used in the codec has changed, all codecs must recheck
		 * the encoding type.
		 */
		public static final Type TYPE = new Type ("type");

		/**
		 * Specifies that comments were retrieved from the stream.
		 */
		public static final Type COMMENTS = new Type ("comments");

		/**
		 * Specifies that the audio time (position in the stream) has changed during playback or
		 * recording.
		 */
		public static final Type TIME = new Type ("time");

		/**
		 * Specifies that one or more controls on the audio stream
		 * has changed in state or value.
		 */
		public static final Type VOLUME = new Type ("volume");

		/**
		 * Constructs a new soundstream {@code Type} with the given name.
		 */
		protected Type (String sName)
		{
			// Listeners compare types by identity, so each kind must be a single shared constant.
			super (sName);
		}
	};

	/**
	 * The offset and length mark the part of data that holds audio. Readers pass them on instead
	 * of using the whole array.
	 */
	byte [] data;
	int offset;
	int length;

	public byte []getData ()
	{
		return data;
	}

	public int getOffset ()
	{
		return offset;
	}

	public int getLength ()
	{
		return length;
	}

	/**
	 * Constructs a SoundStreamEvent.
	 *
	 * @param source the Audiostream in question
	 * @param data a data-array, must no be null
	 */
	public SoundStreamEvent (Line source, byte [] data) {
		// data.length is read here, so a null array throws NullPointerException before the event
		// is built.
		this (source, data, 0, data.length);
	}

	/**
	 * Constructs a SoundStreamEvent.
	 *
	 * @param source the Audiostream in question
	 * @param data a data-array, must no be null
	 * @param offset the start-offset in the data array
	 * @param length the length of the data
	 */
	public SoundStreamEvent (Line source, byte [] data, int offset, int length) {
		// a data event without a frame position
		super (source, Type.DATA, -1);
		// The array is stored, not copied, so changes the sender makes afterwards are visible to
		// receivers.
		this.data = data;
		this.offset = offset;
		this.length = length;
	}
}
