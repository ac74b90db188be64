/*
 * Checks Dialog.confirm and Dialog.note, which block until they are answered, by calling them on a
 * second thread and clicking a button from the test thread. A stub IScreen, registered for the
 * whole class, supplies a fixed-size frame as the screen container. The frame is disposed after
 * the tests.
 */
package org.tortator.display.dom.xhtml;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.tortator.core.device.IScreen;
import org.tortator.core.services.ServiceLocator;

/**
 * Dialog.confirm and Dialog.note, answered by a click as a user would.
 */
public class DialogTest {
	static final java.awt.Frame floor = new java.awt.Frame();
	static final IScreen screen = new IScreen() {
		public Container getScreen() {
			return floor;
		}

		public void init(Document config) {
		}

		public String[] getFunctionalities() {
			return null;
		}

		public String[] getInterfaces(String functionality) {
			return new String[] { IScreen.INTERFACE };
		}

		public String[] getFeatures(String functionality) {
			return null;
		}

		public String[] getInformation() {
			return null;
		}
	};

	@BeforeClass
	public static void showScreen() {
		floor.setSize(320, 240);
		ServiceLocator.registerService(screen);
	}

	@AfterClass
	public static void hideScreen() {
		ServiceLocator.unregisterService(screen);
		floor.dispose();
	}

	/**
	 * Runs the call on a new thread so a blocking dialog does not hold up the test thread; get on
	 * the task returns the call's result or throws its exception.
	 */
	private static <T> FutureTask<T> start(Callable<T> c) {
		FutureTask<T> task = new FutureTask<T>(c);
		new Thread(task).start();
		return task;
	}

	/**
	 * Clicks the button with that label in the dialog on show, once it is laid out.
	 */
	public static Dialog press(String label) throws Exception {
		// Tries up to 100 times, settling between attempts, to find a showing Dialog with a
		// showing button of that label; the first match is clicked at 3,3 and its dialog returned.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing())
					for (Object o : Shown.all((Container) w))
						if (o instanceof Button && label.equals(((Button) o).getLabel()) && ((Button) o).isShowing()) {
							Shown.click((Button) o, 3, 3);
							return (Dialog) w;
						}
			Shown.settle();
		}
		// fail always throws, so the return below exists only because the method must return a
		// value.
		fail("no dialog with " + label);
		return null;
	}

	@Test
	public void confirmGivesTheButtonPressed() throws Exception {
		FutureTask<Boolean> yes = start(() -> Dialog.confirm("Go on?"));
		Dialog d = press("yes");
		// The timeout fails a dialog that never returns instead of hanging the test.
		assertTrue(yes.get(5, TimeUnit.SECONDS));
		// The answer is kept in query form, naming the pressed button.
		assertEquals("?answer=yes", d.getAnswer());
		FutureTask<Boolean> no = start(() -> Dialog.confirm("Go on?"));
		press("no");
		assertFalse(no.get(5, TimeUnit.SECONDS));
	}

	@Test
	public void noteShowsItsMessage() throws Exception {
		FutureTask<Boolean> note = start(() -> {
			Dialog.note("Saved it");
			return true;
		});
		Dialog d = press("OK");
		// The dialog's own document must hold the message as laid-out text.
		assertTrue(LayoutTest.text(d.getDocument(), "Saved it").texts.size() > 0);
		assertTrue(note.get(5, TimeUnit.SECONDS));
	}
}
