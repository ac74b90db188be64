/*
 * Boots the device UI and registers a second VirtualKeyboard, built from the same keyboard.xml
 * with its language and locale swapped. Before each test the English keyboard is attached and
 * closed. One test checks Keyboard Setup moving the "[Attached]" mark. The others post synthetic
 * mouse events to the system event queue and flush it with invokeAndWait, then check the text that
 * lands in AWT TextFields. The post, tap, key and stroke helpers build on each other, from single
 * events up to grid taps and pen strokes.
 */
package org.tortator.input.virtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.tortator.shell.DeviceTest.app;
import static org.tortator.shell.DeviceTest.click;
import static org.tortator.shell.DeviceTest.entry;
import static org.tortator.shell.DeviceTest.shown;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import org.tortator.core.IShell;
import org.tortator.core.device.IScreen;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.XMLWriter;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.xhtml.Input;
import org.tortator.servlet.XoeServlet;
import org.tortator.shell.DeviceTest;

/**
 * The device UI of conf/bootstrap.xml with a second keyboard (DE, GERMAN): Keyboard Setup, and
 * the keyboard driven by mouse events posted to the event queue, as the pen gives them.
 */
public class VirtualKeyboardTest {
	/**
	 * en is the keyboard already registered at boot; de is created here.
	 */
	static VirtualKeyboard en, de;

	@BeforeClass
	public static void boot() throws Exception {
		DeviceTest.boot();
		en = (VirtualKeyboard) ServiceLocator.findImplementor(VirtualKeyboard.INTERFACE);
		URL config = VirtualKeyboard.class.getResource("keyboard.xml");
		// Only the exact text "english" locale="en" is replaced; if keyboard.xml words it
		// otherwise, de stays English.
		String text = new String(Files.readAllBytes(Paths.get(config.toURI()))).replace("\"english\" locale=\"en\"", "\"german\" locale=\"de\"");
		de = new VirtualKeyboard();
		de.init(DOMlet.create(text.toCharArray(), config));
		ServiceLocator.registerService(de);
	}

	@Before
	public void englishAttachedAndClosed() throws Exception {
		// de is detached first so that en is the only one attached. The empty invokeAndWait lets
		// the close finish before the test starts.
		de.detach();
		en.attach();
		en.close();
		EventQueue.invokeAndWait(() -> {});
	}

	/**
	 * The application, opened in the shell as a click on its entry opens it.
	 */
	static XoeServlet open(String name, String pkg) throws Exception {
		click((XoeServlet) ServiceLocator.findImplementor(IShell.INTERFACE), entry(pkg));
		return app(name);
	}

	@Test
	public void keyboardSetupListsTheKeyboardsAndAttachesTheOneChosen() throws Exception {
		XoeServlet setup = open("org.tortator.controls.keyboard.Main", "keyboard");
		String page = XMLWriter.getXML(shown(setup));
		// English is marked as attached because @Before attached it.
		assertTrue(page, page.contains("(ENGLISH)</a> [Attached]</li>"));
		assertTrue(page, page.contains("(GERMAN)</a></li>"));
		// The payload names the locale and language, as a Setup link does.
		click(setup, "changekeyboard?locale=DE&language=GERMAN");
		assertTrue(de.isAttached());
		assertFalse(en.isAttached());
		page = XMLWriter.getXML(shown(setup));
		assertTrue(page, page.contains("(ENGLISH)</a></li>"));
		assertTrue(page, page.contains("(GERMAN)</a> [Attached]</li>"));
	}

	@Test
	public void anIndentedMapGivesItsKeys() throws Exception {
		// The newlines and spaces become text nodes between the elements; the key must still be
		// found among them.
		String xml = "<virtualkeyboard>\n <map name=\"m\" image=\"letters.png\">\n  <key x0=\"0\" y0=\"0\" x1=\"9\" y1=\"9\" char=\"a\"/>\n </map>\n</virtualkeyboard>";
		Element map = (Element) XPath.findFirstNode(DOMlet.create(xml.toCharArray(), VirtualKeyboard.class.getResource("keyboard.xml")), "/virtualkeyboard/map");
		// (5, 5) lies inside the key's box from 0 to 9.
		assertEquals('a', new VirtualKeymap(map, VirtualKeymap.getNewId()).mapKey(5, 5));
	}

	@Test
	public void aKeyboardInstallsWhereNoScreenIs() throws Exception {
		IService screen = ServiceLocator.findImplementor(IScreen.INTERFACE);
		VirtualHolder shown = VirtualKeyboard.holder;
		// Neither a screen service nor a shown holder is left; init must not throw without them.
		ServiceLocator.unregisterService(screen);
		VirtualKeyboard.holder = null;
		try {
			URL config = VirtualKeyboard.class.getResource("keyboard.xml");
			new VirtualKeyboard().init(DOMlet.create(Files.readString(Paths.get(config.toURI())).toCharArray(), config));
		} finally {
			// Both are restored so that later tests see the device as before.
			ServiceLocator.registerService(screen);
			VirtualKeyboard.holder = shown;
		}
	}

	static void post(Component c, int id, int x, int y) {
		// Only press and drag carry BUTTON1_DOWN_MASK; a release has the button already up.
		int down = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0;
		// Going through the queue delivers the events as pen input would, on the event thread.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
			new MouseEvent(c, id, System.currentTimeMillis(), down, x, y, 1, false, MouseEvent.BUTTON1));
	}

	static void tap(Component c, int x, int y) throws Exception {
		post(c, MouseEvent.MOUSE_PRESSED, x, y);
		post(c, MouseEvent.MOUSE_RELEASED, x, y);
		// The first empty task runs after the posted events. The second also lets any events that
		// the handlers posted in turn be handled.
		EventQueue.invokeAndWait(() -> {});
		EventQueue.invokeAndWait(() -> {});
	}

	/**
	 * A tap on the key in the given column and row of the keyboard's 24 pixel grid.
	 */
	static void key(int column, int row) throws Exception {
		// The tap lands on the cell's centre, so column 5, row 1 gives (132, 36).
		tap(en, column * 24 + 12, row * 24 + 12);
	}

	/**
	 * The calculator's display, tapped: the keyboard pops up for it.
	 */
	static TextField display() throws Exception {
		XoeServlet calc = open("org.tortator.calculator.Main", "calculator");
		TextField field = (TextField) ((Input) XPath.findFirstNode(shown(calc), "//*[@name='display']")).getVis();
		// The text is set on the event thread, like every other AWT change here.
		EventQueue.invokeAndWait(() -> field.setText(""));
		// Height 0 means closed; a tap on the field opens the keyboard at 95 pixels.
		assertEquals(0, en.getHeight());
		tap(field, 5, 5);
		assertEquals(95, en.getHeight());
		return field;
	}

	@Test
	public void tappedKeysTypeIntoTheTappedTextField() throws Exception {
		TextField field = display();
		AtomicInteger entered = new AtomicInteger();
		field.addActionListener(e -> entered.incrementAndGet());
		key(5, 1); // h
		key(7, 0); // i
		key(0, 2); // shift
		// Shift holds for one key only, so h gives H and i stays i.
		key(5, 1);
		key(7, 0);
		assertEquals("hiHi", field.getText());
		key(9, 1); // backspace
		assertEquals("hiH", field.getText());
		// With the caret at 0, delete removes the 'h' after it.
		EventQueue.invokeAndWait(() -> field.setCaretPosition(0));
		key(8, 2); // delete
		assertEquals("iH", field.getText());
		key(0, 3); // to the numbers
		key(0, 0);
		// On the number map the key at (0, 0) types 1; on the letters it types q.
		assertEquals("1iH", field.getText());
		key(9, 2); // enter
		// Enter fires the field's action listener once.
		assertEquals(1, entered.get());
		key(0, 3); // back to the letters
		key(9, 3); // close
		assertEquals(0, en.getHeight());
		open("org.tortator.shell.Pages", "pages");
		TextField from = DeviceTest.field("from"), to = DeviceTest.field("to");
		tap(from, 5, 5);
		key(2, 3); // tab
		// Focus moves asynchronously, so this polls for up to 100 × 50 ms.
		for (int i = 0; i < 100 && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != to; i++)
			Thread.sleep(50);
		assertSame(to, KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
	}

	/**
	 * A stroke on the keyboard: press, drags through the points, release.
	 */
	static void stroke(int... xy) throws Exception {
		// The loop starts at index 2, so the first point is only pressed and the last is both
		// dragged through and released.
		post(en, MouseEvent.MOUSE_PRESSED, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			post(en, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1]);
		post(en, MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1]);
		EventQueue.invokeAndWait(() -> {});
	}

	@Test
	public void strokesOnThePenMapBecomeCharacters() throws Exception {
		TextField field = display();
		key(1, 3); // to the pen map
		stroke(100, 5, 100, 25, 100, 45, 120, 45, 140, 45); // down, then right: l
		stroke(200, 5, 200, 25, 200, 45); // down at the right: 1
		stroke(160, 5, 160, 25, 160, 45, 180, 45, 200, 45); // across the middle line: L
		stroke(80, 30, 100, 30, 120, 30, 140, 30); // right: space
		stroke(10, 5, 10, 25, 10, 45, 30, 45, 50, 45); // at the left no letter
		assertEquals("l1L ", field.getText());
		stroke(140, 30, 120, 30, 100, 30, 80, 30); // left: backspace
		assertEquals("l1L", field.getText());
		// A tap at (20, 80) on the pen map returns to the letters.
		tap(en, 20, 80); // back to the letters
		key(0, 0);
		assertEquals("l1Lq", field.getText());
	}
}
