package org.tortator.display.dom;

import org.w3c.dom.Node;
import org.tortator.core.dom.Callback;
import org.tortator.core.util.Logger;

/**
 * Runs a callback away from the event thread, so that the page stays live while it works.
 */
public class Thread extends java.lang.Thread {
	private final Callback callback;
	private final Node source;
	private final Object payload;

	private Thread(Callback callback, Node source, Object payload) {
		super("callback " + payload);
		this.callback = callback;
		this.source = source;
		this.payload = payload;
	}

	/**
	 * Starts the callback with the node that fired it and what it passes; without a callback
	 * nothing happens.
	 */
	public static void invoke(Callback callback, Node source, String payload) {
		if (callback == null) {
			Logger.log(Thread.class, "no callback for " + payload);
			return;
		}
		new Thread(callback, source, payload).start();
	}

	public void run() {
		try {
			callback.invoke(source, payload);
		} catch (Throwable t) {
			Logger.log(this, t);
		}
	}
}
