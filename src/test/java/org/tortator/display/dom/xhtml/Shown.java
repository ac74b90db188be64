/*
 * Shows an XDocument in a Render placed inside an AWT frame at the screen's origin. It gives tests
 * helpers to wait for the event thread, find components, send clicks and record callbacks. The
 * constructors do all window work on the event thread through invokeAndWait and then settle, and
 * tests call close() to dispose the frame. record() adds each callback to the calls queue as
 * name:payload, and next() reads that queue with a 5-second timeout.
 */
package org.tortator.display.dom.xhtml;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.w3c.dom.Node;
import org.tortator.core.dom.Callback;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.display.dom.Render;

/**
 * A test page shown by Render in a window (under Xvfb), and what its callbacks receive.
 */
class Shown {
	final Frame frame = new Frame("test");
	final Render render = new Render();
	final XDocument doc;
	/**
	 * The queue is unbounded, and whatever thread runs a callback adds to it.
	 */
	final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

	Shown(String page, int w, int h) throws Exception {
		// Page names resolve against the /org/tortator/display/ folder on the classpath.
		this(DOMlet.create(Shown.class.getResource("/org/tortator/display/" + page).toString()), w, h);
	}

	Shown(XDocument doc, int w, int h) throws Exception {
		this.doc = doc;
		EventQueue.invokeAndWait(() -> {
			frame.add(render);
			frame.setBounds(0, 0, w, h);
			frame.setVisible(true);
			render.setDocument(doc);
		});
		settle();
	}

	/**
	 * Records what the callback of that name receives.
	 */
	void record(String name) {
		doc.setCallback(name, new Callback() {
			public void invoke(Node source, Object payload) {
				calls.add(name + ":" + payload);
			}
		});
	}

	String next() throws InterruptedException {
		return calls.poll(5, TimeUnit.SECONDS);
	}

	/**
	 * Empties the event queue four times with a 50 ms pause after each, about 200 ms in all, so
	 * that work posted by earlier events gets time to run.
	 */
	static void settle() throws Exception {
		for (int i = 0; i < 4; i++) {
			EventQueue.invokeAndWait(() -> {});
			Thread.sleep(50);
		}
	}

	/**
	 * Settles at most 100 times, about 20 seconds, and returns quietly on timeout, so callers
	 * assert the condition afterwards.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			settle();
	}

	Object byId(String id) {
		return doc.getElementById(id);
	}

	/**
	 * Collects components depth first, each parent before its children.
	 */
	static List<Component> all(Container c) {
		List<Component> found = new ArrayList<Component>();
		for (Component k : c.getComponents()) {
			found.add(k);
			if (k instanceof Container)
				found.addAll(all((Container) k));
		}
		return found;
	}

	static <T> T first(Container c, Class<T> type) {
		for (Component k : all(c))
			if (type.isInstance(k))
				return type.cast(k);
		return null;
	}

	static void click(Component c, int x, int y) throws Exception {
		// Sends a single MOUSE_CLICKED, with no press or release and no modifiers, straight to the
		// component; x and y are in the component's own coordinates.
		EventQueue.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED,
			System.currentTimeMillis(), 0, x, y, 1, false)));
	}

	void close() throws Exception {
		EventQueue.invokeAndWait(frame::dispose);
	}
}
