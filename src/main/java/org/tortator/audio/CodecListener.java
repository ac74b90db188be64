package org.tortator.audio;

import java.util.EventListener;

/**
 * Interface implemented by classes that wants to listen to codec events.
 */
public interface CodecListener extends EventListener
{
	/**
	 * Codec event.
	 *
	 * @param sEvent the codec event
	 * @param oData optional data associated with the event
	 */
	public void codecEvent (String sEvent, Object oData);
}
