/*
 * Starts the engine in a separate JVM with the debug bootstrap, writes a whole script to its stdin
 * and closes it, then checks stdout and stderr. The process must end by itself within 20 seconds
 * with status 0.
 */
package org.tortator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The debug shell started as the README starts it: Engine with the debug bootstrap.
 */
public class DebugShellTest {
	static String[] run(String input) throws Exception {
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
			"-Djava.library.path=" + System.getProperty("java.library.path"),
			"-Dxoe.bootstrap=conf/bootstrap-debug.xml", "org.tortator.core.Engine").start();
		OutputStream in = p.getOutputStream();
		in.write(input.getBytes("UTF-8"));
		// Closing stdin gives the shell its end of input, which endOfInputEndsTheShell relies on.
		in.close();
		String out = read(p.getInputStream()), err = read(p.getErrorStream());
		// waitFor returns false if the shell is still running after 20 seconds.
		assertTrue("the shell ends", p.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		return new String[] { out, err };
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		in.transferTo(buf);
		return buf.toString("UTF-8");
	}

	@Test
	public void listsPackagesAnswersCommandsAndQuits() throws Exception {
		// A list follows quit; since the output must end with "bye.", nothing may run after quit.
		String[] r = run("list\nhelp\nfrobnicate\nquit\nlist\n");
		assertTrue(r[0], r[0].contains("XOE Version is 1.0"));
		assertTrue(r[0], r[0].startsWith("Welcome") && r[0].contains("(xoe) "));
		// Name, version and description are separated by tabs, and the description is cut short.
		assertTrue(r[0], r[0].contains("core\t\t1.0\tEngine, services, DOM, XPath and"));
		assertTrue(r[0], r[0].contains("debugshell\t\t1.0\tConsole shell that lists the ins"));
		assertTrue(r[0], r[0].contains("list    - list installed packages"));
		assertTrue(r[1], r[1].contains("unknown command: frobnicate"));
		assertTrue(r[0], r[0].trim().endsWith("bye."));
	}

	@Test
	public void endOfInputEndsTheShell() throws Exception {
		// "help" has no newline and no quit: the shell must still answer, then end at end of
		// input.
		String[] r = run("help");
		assertTrue(r[0], r[0].contains("help    - display this message"));
	}
}
