/*
 * Runs the device tests in child JVMs. One runs JUnitCore over LinuxParsers and ControlPanelPages
 * under stubs/device with a new temporary folder. The other runs this class's main, where clicking
 * SHUTDOWN must end the program with status 1.
 */
package org.tortator.controlpanel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.tortator.shell.DeviceTest.click;
import static org.tortator.shell.DeviceTest.shown;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import org.tortator.core.services.ServiceLocator;
import org.tortator.core.services.SimpleServiceQuery;
import org.tortator.core.util.XMLWriter;
import org.tortator.services.IApplication;
import org.tortator.servlet.XoeServlet;
import org.tortator.shell.DeviceTest;

/**
 * The control panel and the Linux devices on the device of stubs/device, and the shutdown, each
 * in a program of its own.
 */
public class ControlPanelTest {
	/**
	 * The class path that surefire gives the tests is preferred, with java.class.path as the
	 * fallback.
	 */
	public static final String JAVA = System.getProperty("java.home") + "/bin/java",
		CLASSPATH = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));

	/**
	 * Output goes to a temporary file, so no pipe can fill. The wait lasts up to 5 minutes, the
	 * process is destroyed either way, and the test fails, showing the output, if the process has
	 * not ended or its status differs.
	 */
	public static String run(int status, String... command) throws Exception {
		File out = File.createTempFile("run", ".txt");
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		boolean ended = p.waitFor(5, TimeUnit.MINUTES);
		p.destroy();
		String output = new String(Files.readAllBytes(out.toPath()));
		assertTrue(output, ended);
		assertEquals(output, status, p.exitValue());
		return output;
	}

	@Test
	public void thePagesAndTheLinuxDevicesWorkOnTheDevice() throws Exception {
		// stubs/device receives the new empty folder as its first argument, followed by the
		// command to run. headless is false because the pages open AWT windows.
		run(0, "stubs/device", Files.createTempDirectory("device").toString(), JAVA, "-cp", CLASSPATH,
			"-Djava.library.path=target/native", "-Djava.awt.headless=false", "org.junit.runner.JUnitCore",
			"org.tortator.device.LinuxParsers", "org.tortator.controlpanel.ControlPanelPages");
	}

	@Test
	public void shutdownShowsItsPageAndEndsTheProgram() throws Exception {
		String output = run(1, JAVA, "-cp", CLASSPATH, "-Djava.library.path=target/native", "-Djava.awt.headless=false",
			ControlPanelTest.class.getName());
		// main exits 0 after printing "still running", so status 1 without that line shows that
		// clicking SHUTDOWN ended the program.
		assertTrue(output, output.contains("<a href=\"SHUTDOWN\">") && !output.contains("still running"));
	}

	/**
	 * The device UI, where the shutdown page's SHUTDOWN is clicked.
	 */
	public static void main(String[] args) throws Exception {
		DeviceTest.boot();
		// Finds the application service whose config feature is the shutdown page's
		// xoe-config.xml.
		SimpleServiceQuery q = new SimpleServiceQuery("application", IApplication.INTERFACE);
		q.addFeature("config", Shutdown.class.getResource("shutdown/xoe-config.xml").toString());
		XoeServlet shutdown = (XoeServlet) ServiceLocator.findService(q);
		// An empty link opens the start page, whose printed XML must contain the SHUTDOWN link.
		click(shutdown, "");
		System.out.println(XMLWriter.getXML(shown(shutdown)));
		click(shutdown, "SHUTDOWN");
		System.out.println("still running");
		System.exit(0);
	}
}
