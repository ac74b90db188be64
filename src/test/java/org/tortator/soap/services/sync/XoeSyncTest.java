/*
 * Calls XoeSync's sync, preSync and fetch on a peer booted in this JVM, and checks what lands in
 * the peer's folder and what each reply holds. call pushes arguments last first. A null
 * attachments Vector selects the overload that takes the literalxml encoding string; otherwise the
 * reply's attachments are collected into the given Vector. Dates travel as Date.toString strings.
 * The users ann, bob and cy keep the tests apart in the shared peer folder.
 */
package org.tortator.soap.services.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import org.tortator.core.content.Stash;
import org.tortator.core.dom.XNode;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;
import org.tortator.mime.BodyPart;
import org.tortator.soap.SoapService;
import org.tortator.soap.SyncPeer;

/**
 * XoeSync on the sync peer, called through SOAP as the sync client calls it.
 */
public class XoeSyncTest {
	/**
	 * Sent as the sync date of c.txt, which the peer then lists as absent-on-server.
	 */
	static final String BEGINNING = "Mon Jan 01 00:00:01 PDT 1900";
	/**
	 * Ordered by epoch milliseconds: D0 < D1 < SYNCED < D2.
	 */
	static final String D0 = new Date(1500000000000L).toString(), D1 = new Date(1600000000000L).toString(),
		D2 = new Date(1700000000000L).toString(), SYNCED = new Date(1650000000000L).toString();
	static URL url;

	@BeforeClass
	public static void boot() throws Exception {
		url = SyncPeer.boot();
	}

	static Vector v(Object... items) {
		return new Vector(Arrays.asList(items));
	}

	/**
	 * Calls as the client does: the last argument is pushed first.
	 */
	static XNode call(String method, Vector attachments, Object... args) throws Exception {
		Stack params = new Stack();
		for (int i = args.length - 1; i >= 0; i--)
			params.push(args[i]);
		return attachments == null
			? new SoapService().call(XoeSync.SERVICE_ID, method, params, url, "http://xml.apache.org/xml-soap/literalxml")
			: new SoapService().call(XoeSync.SERVICE_ID, method, params, url, attachments);
	}

	static String find(XNode body, String path) {
		XPathContext xc = new XPathContext();
		xc.definePrefix("ns1", XoeSync.SERVICE_ID);
		return XPath.findString(xc, body, path);
	}

	static Object file(String name, String text) throws Exception {
		return Stash.getFactory().createContentElement(new URL("stash:/home/" + name), text.getBytes());
	}

	@Test(timeout = 30000)
	public void preSyncSyncAndFetch() throws Exception {
		// sync takes files, their URLs, modification dates, sync dates, user and password, in that
		// order.
		XNode r = call("sync", null, v(file("a.txt", "alpha"), file("b.txt", "beta"), file("d/e.txt", "delta")),
			v("stash:/home/a.txt", "stash:/home/b.txt", "stash:/home/d/e.txt"), v(D1, D1, D1), v(SYNCED, SYNCED, SYNCED),
			"ann", "pw");
		assertEquals("Files transfered.", find(r, "ns1:syncResponse/param1"));
		File home = new File(SyncPeer.syncDir, "ann/home");
		assertEquals("beta", new String(Files.readAllBytes(new File(home, "b.txt").toPath())));
		assertEquals("delta", new String(Files.readAllBytes(new File(home, "d/e.txt").toPath())));
		String manifest = new String(Files.readAllBytes(new File(SyncPeer.syncDir, "ann/manifest.xml").toPath()));
		// The manifest records, for each file, the ModDate and SyncDate that were sent.
		assertTrue(manifest, manifest.contains("url=\"stash:/home/a.txt\" ModDate=\"" + D1 + "\" SyncDate=\"" + SYNCED + "\""));

		// a.txt at D2 is newer than the peer's D1, b.txt at D0 is older, c.txt is unknown to the
		// peer and d/e.txt is not sent, so each of the four lists holds one file, four in all.
		r = call("preSync", null, v("stash:/home/a.txt", "stash:/home/b.txt", "stash:/home/c.txt"), v(D2, D0, D1),
			v(SYNCED, SYNCED, BEGINNING), "ann", "pw");
		String p = "ns1:preSyncResponse/return/preSync/";
		assertEquals("stash:/home/c.txt", find(r, p + "absent-on-server/file/@url"));
		assertEquals("stash:/home/a.txt", find(r, p + "newer/file/@url"));
		assertEquals("stash:/home/b.txt", find(r, p + "older/file/@url"));
		assertEquals(D1, find(r, p + "older/file/@ModDate"));
		assertEquals("stash:/home/d/e.txt", find(r, p + "absent-on-client/file/@url"));
		assertEquals("4", find(r, "count(" + p + "*/file)"));

		Vector parts = new Vector();
		// fetch returns the files as attachments in the order they were asked for.
		r = call("fetch", parts, v("stash:/home/b.txt", "stash:/home/d/e.txt"), "ann", "pw");
		assertEquals(2, parts.size());
		assertEquals("delta", new String(((BodyPart) parts.elementAt(1)).getBody().readAllBytes()));
	}

	@Test(timeout = 30000)
	public void aWrongPasswordIsRefused() throws Exception {
		// Registers bob with password "right".
		call("preSync", null, v(), v(), v(), "bob", "right");
		XNode r = call("preSync", null, v("stash:/home/a.txt"), v(D1), v(BEGINNING), "bob", "wrong");
		// preSync answers a wrong password with an invalidPassword element, while fetch and sync
		// answer it with a Fault.
		assertNotNull(XPath.findFirstNode(r, "//invalidPassword"));
		r = call("fetch", new Vector(), v("stash:/home/a.txt"), "bob", "wrong");
		assertTrue(find(r, "ns1:fetchResponse/Fault"), find(r, "ns1:fetchResponse/Fault").contains("Incorrect username/password"));
		r = call("sync", null, v(file("a.txt", "x")), v("stash:/home/a.txt"), v(D1), v(D1), "bob", "wrong");
		assertTrue(find(r, "ns1:syncResponse/Fault").contains("Incorrect username/password"));
		assertTrue(!new File(SyncPeer.syncDir, "bob/home/a.txt").exists());
	}

	@Test(timeout = 30000)
	public void quotesInPasswordsAndNamesAreKept() throws Exception {
		// The password holds a double quote, an ampersand, an angle bracket and an apostrophe; the
		// file name holds an apostrophe.
		String pw = "a\"b&c<'", name = "stash:/it's/a.txt";
		XNode r = call("preSync", null, v(), v(), v(), "cy", pw);
		// The reply always has its four list elements, even when all are empty.
		assertEquals("4", find(r, "count(ns1:preSyncResponse/return/preSync/*)"));
		r = call("sync", null, v(Stash.getFactory().createContentElement(new URL(name), "x".getBytes())), v(name), v(D1), v(SYNCED), "cy", pw);
		assertEquals("Files transfered.", find(r, "ns1:syncResponse/param1"));
		r = call("preSync", null, v(name), v(D1), v(SYNCED), "cy", pw);
		assertEquals("4", find(r, "count(ns1:preSyncResponse/return/preSync/*)"));
		// Once the dates match those just synced, none of the lists holds a file.
		assertEquals("0", find(r, "count(ns1:preSyncResponse/return/preSync/*/file)"));
	}
}
