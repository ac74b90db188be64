/*
 * Checks that what Stash and DocumentCache store outlives the program. The test writes a text file
 * and an XML document into a package workspace. It then runs this class's main in a second JVM
 * booted from the same bootstrap, which prints the stored values joined by "|" for the parent to
 * compare.
 */
package org.tortator.core.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import org.tortator.core.Engine;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.core.xpath.XPath;

/**
 * Files written through the stash are read back by a program started anew.
 */
public class StashTest {
	static final File BOOTSTRAP = new File("conf/bootstrap-debug.xml");

	@BeforeClass
	public static void boot() throws Exception {
		Engine.boot(BOOTSTRAP);
	}

	/** Run in a second program: prints what the stash holds. */
	public static void main(String[] args) throws Exception {
		Engine.boot(new File(args[0]));
		ContentElement ce = Stash.fetch("stash:/home/default/data/notes/a.txt");
		byte[] b = ce.getInputStream().readAllBytes();
		XDocument doc = DocumentCache.fetchDocument("stash:/home/default/data/notes/config.xml");
		System.out.println(new String(b, "UTF-8") + "|" + XPath.findString(doc, "config/port")
			+ "|" + ce.getLastModified().getTime()
			+ "|" + Stash.fetch("stash:/home/default/data/notes/none.txt")
			+ "|" + DocumentCache.fetchDocument("stash:/home/default/data/notes/none.xml"));
	}

	@Test
	public void writtenFilesSurviveARestartAndMissingOnesAreNull() throws Exception {
		String ws = Stash.getPackageWorkspaceURI("default", "notes");
		Stash.put(Stash.getFactory().createContentElement(new URL(ws + "a.txt"), "hello".getBytes("UTF-8")));
		XDocument doc = DOMlet.create("<config><port>8080</port></config>".toCharArray(), new URL(ws + "config.xml"));
		DocumentCache.putDocument(doc);
		// Taken in the parent after the put; the child must print the same millisecond value, so
		// the stored modification time has to survive the restart.
		long stamp = Stash.fetch(ws + "a.txt").getLastModified().getTime();
		assertNull(Stash.fetch(ws + "none.txt"));
		assertNull(DocumentCache.fetchDocument(ws + "none.xml"));

		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
			"-Djava.library.path=" + System.getProperty("java.library.path"), StashTest.class.getName(),
			BOOTSTRAP.getPath()).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Draining the child's output before waitFor keeps the child from blocking on a full pipe;
		// transferTo returns only once the child closes its output.
		p.getInputStream().transferTo(out);
		// A false result, meaning the child is still running after 20 seconds, fails the test
		// instead of hanging it.
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertEquals("hello|8080|" + stamp + "|null|null", out.toString("UTF-8").trim());
		assertTrue(new File(Engine.getStashDirectory(), "home/default/data/notes/config.xml").isFile());
	}
}
