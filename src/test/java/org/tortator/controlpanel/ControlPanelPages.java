/*
 * Runs inside stubs/device, started by ControlPanelTest. It boots the device shell and opens the
 * control panel, then uses DeviceTest.click to follow page links and form actions and reads the
 * document now shown. Values that the device library stores are read back as files in
 * $DEVICE_STATE. The network and storage tests write /etc/resolv.conf and bind-mount over
 * /proc/partitions, so they need rights to do so there.
 */
package org.tortator.controlpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.tortator.shell.DeviceTest.click;
import static org.tortator.shell.DeviceTest.shown;

import java.awt.Checkbox;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.tortator.core.device.IScreen;
import org.tortator.core.device.IScreenRotate;
import org.tortator.core.dom.XDocument;
import org.tortator.core.services.ServiceLocator;
import org.tortator.display.dom.xhtml.Input;
import org.tortator.servlet.XoeServlet;
import org.tortator.shell.DeviceTest;

/**
 * The control panel's pages, driven as the shell drives them, on the device of stubs/device
 * (ControlPanelTest runs them there): the device library keeps what it is set to in the folder
 * $DEVICE_STATE.
 */
public class ControlPanelPages {
	static XoeServlet panel;

	@BeforeClass
	public static void boot() throws Exception {
		DeviceTest.boot();
		panel = DeviceTest.app("org.tortator.controlpanel.Main");
	}

	/**
	 * Gives null when the element has no value attribute.
	 */
	static String value(String id) {
		Attr value = ((Element) shown(panel).getElementById(id)).getAttributeNode("value");
		return value == null ? null : value.getValue();
	}

	/**
	 * The component that shows the field, once the page is laid out.
	 */
	static Component field(String id) throws Exception {
		// getVis stays null until the page is laid out. The loop polls 100 × 50 ms = 5 s, and may
		// still give null.
		Input input = (Input) shown(panel).getElementById(id);
		for (int i = 0; i < 100 && input.getVis() == null; i++)
			Thread.sleep(50);
		return input.getVis();
	}

	static String text(String id) {
		return shown(panel).getElementById(id).getTextContent();
	}

	static String kept(String name) throws Exception {
		return new String(Files.readAllBytes(Paths.get(System.getenv("DEVICE_STATE"), name))).trim();
	}

	static void bind(String file, String over) throws Exception {
		assertEquals(0, new ProcessBuilder("mount", "--bind", file, over).inheritIO().start().waitFor());
	}

	@Test
	public void theTimePageShowsTheTimeOfAZoneAndSetsTheClock() throws Exception {
		click(panel, "time.xhtml");
		assertEquals(TimeZone.getAvailableIDs().length, shown(panel).getElementById("timezone").getChildNodes().getLength());
		// Calendar.MONTH counts from 0, and the page shows months counting from 1.
		assertEquals("" + (Calendar.getInstance().get(Calendar.MONTH) + 1), value("month"));
		// %2F is the encoded "/" of Etc/GMT-5.
		click(panel, "timezoneSelect?timezone=Etc%2FGMT-5");
		assertEquals("" + Calendar.getInstance(TimeZone.getTimeZone("Etc/GMT-5")).get(Calendar.HOUR_OF_DAY), value("hours"));
		try {
			// settime changes the JVM's default zone, which finally puts back to UTC so that later
			// tests are unaffected.
			click(panel, "settime?timezone=Etc%2FGMT-5&hours=8&minutes=30&seconds=0&day=1&month=2&year=2030");
			assertEquals("Etc/GMT-5", TimeZone.getDefault().getID());
		} finally {
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		}
		// Etc zones invert the sign, so Etc/GMT-5 is UTC+5 and 08:30 there is 03:30 UTC. The clock
		// file holds milliseconds, which are divided by 1000 to compare seconds.
		long set = ZonedDateTime.of(2030, 2, 1, 8, 30, 0, 0, ZoneId.of("Etc/GMT-5")).toEpochSecond();
		assertEquals(set, Long.parseLong(kept("clock")) / 1000);
	}

	@Test
	public void thePowerPageShowsTheBatteryAndSetsTheBacklight() throws Exception {
		click(panel, "power.xhtml");
		assertEquals("charging", text("batterystatus"));
		assertEquals("---", text("batteryremaining"));
		TextField field = (TextField) field("brightness");
		// The text is set on the AWT event thread, and invokeAndWait returns only after it has
		// been set, before the click reads it.
		EventQueue.invokeAndWait(() -> field.setText("40"));
		click(panel, "brightness");
		assertEquals("40", kept("backlight"));
	}

	@Test(timeout = 60000)
	public void theNetworkPageShowsAndAppliesTheSettingsOfEachInterface() throws Exception {
		// resolv.conf is given a known nameserver for the page to show.
		Files.write(Paths.get("/etc/resolv.conf"), "nameserver 10.0.0.1\n".getBytes());
		click(panel, "network.xhtml");
		click(panel, "network.xhtml");
		TreeSet names = new TreeSet();
		// Each child of interfaceList is an option, and add returns false on a duplicate name.
		for (Node n = shown(panel).getElementById("interfaceList").getFirstChild(); n != null; n = n.getNextSibling())
			assertTrue(names.add(((Element) n).getAttribute("value")));
		// TreeSet sorts the names, so the order the page lists them in does not matter.
		assertEquals("[eth0, eth1, lo]", names.toString());
		assertEquals("127.0.0.1", value("ip"));
		assertEquals("10.0.0.1", value("DNS1"));
		click(panel, "interfaceSelect?interface=eth0");
		assertEquals(Arrays.asList("192.168.0.2", "255.255.255.0", "192.168.0.1"), Arrays.asList(value("ip"), value("netmask"), value("gateway")));
		assertFalse(((Checkbox) field("dhcp")).getState());

		// Making eth1 use DHCP rewrites resolv.conf as a search line with the domain name,
		// followed by one nameserver line per DNS value.
		click(panel, "setinterfacedata?dhcp=on&interface=eth1&DNS1=10.0.0.2&DNS2=10.0.0.3");
		assertEquals("search " + value("domainname") + "\nnameserver 10.0.0.2\nnameserver 10.0.0.3\n",
			new String(Files.readAllBytes(Paths.get("/etc/resolv.conf"))));
		assertTrue(((Checkbox) field("dhcp")).getState());
		assertFalse("a DHCP interface's address is not edited", field("ip").isEnabled());
		click(panel, "interfaceSelect?interface=eth0");
		assertFalse(((Checkbox) field("dhcp")).getState());
		assertTrue(field("ip").isEnabled());

		// Empty netmask and gateway must still be accepted, and the address is applied.
		click(panel, "setinterfacedata?interface=eth0&ip=192.168.0.7&netmask=&gateway=&DNS1=10.0.0.2&DNS2=");
		assertEquals("192.168.0.7", value("ip"));
	}

	@Test
	public void theSystemPageShowsTheRamInMegabytesAndTheSystem() throws Exception {
		String meminfo = new String(Files.readAllBytes(Paths.get("/proc/meminfo")));
		// Takes the number after MemTotal in kB; the page divides by 1024 with integer division,
		// so 16384000 kB shows as "16000 M.".
		long kB = Long.parseLong(meminfo.replaceAll("(?s).*MemTotal: *([0-9]+).*", "$1"));
		click(panel, "system.xhtml");
		assertEquals(kB / 1024 + " M.", text("memory"));
		assertEquals(System.getProperty("os.name") + System.getProperty("os.arch"), text("osname") + text("arch"));
	}

	@Test
	public void theStoragePageListsTheDisksAndTheirSizes() throws Exception {
		click(panel, "storage.xhtml");
		assertTrue("this machine's discs, in the device's names", shown(panel).getElementById("table").getTextContent()
			.matches("(ide/host0/bus0/target[0-9]+/lun0/disc[0-9]+Mb)+"));
		// A fake table with one disc of 10008576 blocks of 1 KiB, which is 10008576 / 1024 = 9774
		// Mb. The part1 line must not appear as a disc.
		java.io.File partitions = java.io.File.createTempFile("partitions", "");
		Files.write(partitions.toPath(), ("major minor  #blocks  name\n\n   3     0   10008576 ide/host0/bus0/target0/lun0/disc\n"
			+ "   3     1    1048576 ide/host0/bus0/target0/lun0/part1\n").getBytes());
		bind(partitions.getPath(), "/proc/partitions");
		try {
			click(panel, "storage.xhtml");
			click(panel, "storage.xhtml");
		} finally {
			// umount -l detaches the mount even while it is busy; it runs in finally, so the real
			// table comes back.
			new ProcessBuilder("umount", "-l", "/proc/partitions").start().waitFor();
		}
		Node table = shown(panel).getElementById("table");
		assertEquals(1, table.getChildNodes().getLength());
		assertEquals("ide/host0/bus0/target0/lun0/disc9774Mb", table.getTextContent());
	}

	@Test
	public void theRotationLinksTurnTheScreen() throws Exception {
		IScreenRotate rotate = (IScreenRotate) ServiceLocator.findImplementor(IScreenRotate.INTERFACE);
		Window window = SwingUtilities.getWindowAncestor(((IScreen) ServiceLocator.findImplementor(IScreen.INTERFACE)).getScreen());
		click(panel, "setrotation?rot=90");
		assertEquals(90, rotate.getRotation());
		// At 90 degrees the window is wider than it is tall; at 0 it is taller than it is wide.
		assertTrue(window.getWidth() > window.getHeight());
		click(panel, "setrotation?rot=0");
		assertEquals(0, rotate.getRotation());
		assertTrue(window.getWidth() < window.getHeight());
	}
}
