/*
 * Drives the device's Sync application end to end against a sync peer that runs as a separate JVM.
 * boot writes the peer's configuration into a temp folder, starts Engine in a child process that
 * logs to peer.log, boots the device UI through DeviceTest, waits for the log to report the sync
 * server, then opens the Sync app from the shell. Tests store files in the device stash with
 * chosen modification times, fill the settings page through its AWT text fields, press buttons and
 * read the note each sync shows. Results are checked in the peer's sync folder and in the stash.
 * The peer and its folder persist across tests, so the tests that sync each use a different user
 * name.
 */
package org.tortator.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.awt.TextField;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import org.tortator.core.Engine;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.core.util.XMLWriter;
import org.tortator.display.dom.xhtml.Dialog;
import org.tortator.display.dom.xhtml.Input;
import org.tortator.servlet.XoeServlet;
import org.tortator.soap.SoapService;
import org.tortator.soap.SyncPeer;
import org.tortator.syncmanagement.SyncManager;
import org.tortator.syncmanagement.SyncManifest;

/**
 * The Sync application of the device UI against the sync peer of the README, started as a
 * program of its own.
 */
public class SyncTest {
	/**
	 * Stash folder that the tests sync; onPeer finds the same path under the user's folder on the
	 * peer.
	 */
	static final String DIR = "stash:/home/default/documents/";
	static Process peer;
	static URL url;
	static File syncDir;
	static XoeServlet sync;

	@BeforeClass
	public static void boot() throws Exception {
		// The peer's log goes in the same temp folder as its configuration, so polling it shows
		// when the child has started.
		File dir = Files.createTempDirectory("peer").toFile(), log = new File(dir, "peer.log");
		syncDir = new File(dir, "sync");
		// SyncPeer.write picks a free port and points the peer's sync folder at syncDir; endpoint
		// reads that port back to build the SOAP URL.
		File bootstrap = SyncPeer.write(dir, syncDir);
		url = SyncPeer.endpoint(bootstrap);
		// The child runs on this JVM's classpath and finds its bootstrap file through the
		// xoe.bootstrap property; stderr is merged into the log, so start failures land there too.
		peer = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Dxoe.bootstrap=" + bootstrap,
			"org.tortator.core.Engine").redirectErrorStream(true).redirectOutput(log).start();
		// The device UI boots while the peer is still starting, so the two startups overlap.
		DeviceTest.boot();
		// Rereads the whole log every 200 ms; a peer that has exited fails the assertion rather
		// than being waited on.
		while (!new String(Files.readAllBytes(log.toPath())).contains("installed sync-server")) {
			assertTrue("the peer runs", peer.isAlive());
			Thread.sleep(200);
		}
		// Clicking the shell entry shows the Sync app, so later clicks and DeviceTest.shown(sync)
		// reach its pages.
		sync = DeviceTest.app("org.tortator.sync.Main");
		DeviceTest.click(DeviceTest.shell, DeviceTest.entry("sync"));
	}

	@AfterClass
	public static void stop() {
		// Only the child process is stopped here.
		peer.destroy();
	}

	/**
	 * Gives repeatable non-text content: byte i is i*7 cut to 8 bits, so n=3 gives 0, 7, 14, and
	 * index 37 gives 259, which wraps to 3.
	 */
	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 7);
		return b;
	}

	/**
	 * Sets the backing file's time after storing it, so the sync sees the chosen modification time
	 * in milliseconds rather than the time of writing.
	 */
	static void put(String path, byte[] data, long time) throws Exception {
		Stash.put(Stash.getFactory().createContentElement(new URL(DIR + path), data));
		Stash.getFile(new URL(DIR + path)).setLastModified(time);
	}

	/**
	 * Reads a file as the peer stored it: under syncDir, then the user, then the path that DIR
	 * names.
	 */
	static byte[] onPeer(String user, String path) throws Exception {
		return Files.readAllBytes(new File(syncDir, user + "/home/default/documents/" + path).toPath());
	}

	/**
	 * Clicks, and answers the note that the click shows with OK; gives the note's text.
	 */
	static String noted(String payload) throws Exception {
		// The click runs on its own thread because the note it opens is modal and blocks the
		// clicking thread until it is answered; this thread polls for the note meanwhile.
		FutureTask<Object> click = new FutureTask<Object>(() -> {
			DeviceTest.click(sync, payload);
			return null;
		});
		new Thread(click).start();
		// Up to 400 rounds of 50 ms, about 20 s plus scanning time, to find a showing Dialog.
		for (int i = 0; i < 400; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing()) {
					Thread.sleep(300); // a user reads the note: its modal wait has begun
					XDocument note = ((Dialog) w).getDocument();
					// The text is captured before the action callback runs, because that callback
					// answers and closes the note.
					String text = XMLWriter.getXML(note);
					// Invoking the note's action callback answers it as OK would and ends the
					// modal wait, so the click thread can finish.
					note.getCallback("action").invoke(note.getDocumentElement(), "");
					// Waits for the click thread and rethrows any exception from the click.
					click.get();
					return text;
				}
			Thread.sleep(50);
		}
		fail("no note");
		return null;
	}

	/**
	 * Fills the settings page as a user does.
	 */
	static void fill(String user, String password, String folder) throws Exception {
		DeviceTest.click(sync, "SETTINGS");
		String[][] fields = { { "username", user }, { "password", password }, { "SoapURL", url.toString() }, { "syncDir", folder } };
		for (String[] f : fields) {
			// Each Input's visible peer is an AWT TextField; setText runs on the event thread
			// through invokeAndWait, so the value is in place before SAVE is clicked.
			TextField t = (TextField) field(f[0]).getVis();
			EventQueue.invokeAndWait(() -> t.setText(f[1]));
		}
	}

	static Input field(String id) {
		// Searches the page the Sync app currently shows, so settings fields are found only after
		// SETTINGS has been clicked.
		return (Input) DeviceTest.shown(sync).getElementById(id);
	}

	@Test(timeout = 120000)
	public void syncSendsTheFolderAndFetchesWhatThePeerHasNewer() throws Exception {
		// Rounds down to whole seconds, then goes a minute back; Date.toString keeps no
		// milliseconds, so the dates read back at the end could equal t0-based dates only this
		// way. For example, 1234567 ms becomes 1234000 − 60000 = 1174000.
		long t0 = System.currentTimeMillis() / 1000 * 1000 - 60000;
		put("a.txt", "alpha\n".getBytes(), t0);
		put("pic.png", bytes(300), t0);
		put("sub/b.txt", "beta\n".getBytes(), t0);
		// A folder that does not exist must be refused on SAVE with a note, and none of the
		// attempted values may reach the stored user config.
		fill("ann", "pw", "stash:/home/default/nothere");
		assertTrue(noted("SAVE").contains("does not exist"));
		String config = new String(Files.readAllBytes(new File(Engine.getStashDirectory(), "home/default/data/sync/userConfig.xml").toPath()));
		assertTrue(config, !config.contains("nothere") && !config.contains("ann"));
		fill("ann", "pw", DIR);
		// noted is not used here, since this SAVE is expected to show no note.
		DeviceTest.click(sync, "SAVE");
		// Reopening the settings page shows whether the saved values are read back.
		DeviceTest.click(sync, "SETTINGS");
		assertEquals("ann", field("username").getText());
		assertEquals(DIR, field("syncDir").getText());

		// The first sync sends all three files; the peer's manifest records each one with its
		// ModDate in Date.toString form.
		assertTrue(noted("SYNC").contains("Sync Complete!"));
		assertArrayEquals(bytes(300), onPeer("ann", "pic.png"));
		assertEquals("beta\n", new String(onPeer("ann", "sub/b.txt")));
		String manifest = new String(Files.readAllBytes(new File(syncDir, "ann/manifest.xml").toPath()));
		assertTrue(manifest, manifest.contains("url=\"" + DIR + "a.txt\" ModDate=\"" + new Date(t0) + "\""));

		// a second device sends a newer a.txt and a new image; this one changes b.txt
		String later = new Date(t0 + 3600000).toString();
		// Arguments are pushed last first (password, user, sync dates, modification dates, URLs,
		// then the files), so the file Vector ends on top.
		Stack params = new Stack();
		params.push("pw");
		params.push("ann");
		params.push(new Vector(Arrays.asList(later, later)));
		// c.png carries a modification time two hours before t0, yet it is absent on this device,
		// so it is fetched anyway and keeps that older date.
		params.push(new Vector(Arrays.asList(later, new Date(t0 - 7200000).toString())));
		params.push(new Vector(Arrays.asList(DIR + "a.txt", DIR + "c.png")));
		params.push(new Vector(Arrays.asList(Stash.getFactory().createContentElement(new URL(DIR + "a.txt"), "alpha two\n".getBytes()),
			Stash.getFactory().createContentElement(new URL(DIR + "c.png"), bytes(256)))));
		// A direct SOAP call to the peer acts as the second device's sync, without going through
		// the UI.
		new SoapService().call("urn:sync:XoeSync", "sync", params, url);
		// b.txt changes here 30 s after t0, newer than the peer's copy, so the next sync must send
		// it.
		put("sub/b.txt", "beta two\n".getBytes(), t0 + 30000);

		// The second sync sends b.txt up and brings a.txt (newer on the peer) and c.png (absent
		// here) down, each with the peer's modification date.
		assertTrue(noted("SYNC").contains("Sync Complete!"));
		assertEquals("beta two\n", new String(onPeer("ann", "sub/b.txt")));
		ContentElement a = Stash.fetch(DIR + "a.txt"), c = Stash.fetch(DIR + "c.png");
		assertEquals("alpha two\n", new String(a.getInputStream().readAllBytes()));
		assertEquals(new Date(later), a.getLastModified());
		assertArrayEquals(bytes(256), c.getInputStream().readAllBytes());
		assertEquals(new Date(t0 - 7200000), c.getLastModified());
	}

	@Test(timeout = 120000)
	public void aWrongPasswordIsShownAndNothingChanges() throws Exception {
		// Gives this sync a file to send.
		put("e.txt", "eve\n".getBytes(), System.currentTimeMillis());
		Stack params = new Stack();
		params.push("right");
		params.push("eve");
		params.push(new Vector());
		params.push(new Vector());
		params.push(new Vector());
		// preSync with empty lists registers eve on the peer with password "right" and creates the
		// manifest that is read next.
		new SoapService().call("urn:sync:XoeSync", "preSync", params, url);
		File manifest = new File(syncDir, "eve/manifest.xml");
		byte[] before = Files.readAllBytes(manifest.toPath());
		// Saving the wrong password and then syncing must report Invalid Password, leave the
		// manifest's bytes unchanged and create no home folder for eve.
		fill("eve", "wrong", DIR);
		DeviceTest.click(sync, "SAVE");
		String note = noted("SYNC");
		assertTrue(note, note.contains("Sync Failed!") && note.contains("Invalid Password"));
		assertArrayEquals(before, Files.readAllBytes(manifest.toPath()));
		assertTrue(!new File(syncDir, "eve/home").exists());
	}

	@Test(timeout = 120000)
	public void aSyncThatFailsOnTheWayIsShownAsFailed() throws Exception {
		put("blocked.txt", "b".getBytes(), System.currentTimeMillis());
		// A directory where the peer would write blocked.txt makes that write fail partway through
		// the sync.
		assertTrue(new File(syncDir, "fay/home/default/documents/blocked.txt").mkdirs());
		fill("fay", "pw", DIR);
		DeviceTest.click(sync, "SAVE");
		assertTrue(noted("SYNC").contains("Sync Failed!"));
		// The file whose sync failed gets no local sync date.
		assertNull(SyncManager.getSyncDate(new URL(DIR + "blocked.txt")));
		new File(syncDir, "gil").mkdirs();
		// A hand-written manifest for gil lists lost.txt, a file the peer does not hold, so
		// fetching it fails.
		Files.write(new File(syncDir, "gil/manifest.xml").toPath(), ("<syncManifest password='pw'><file url='" + DIR + "lost.txt' ModDate='"
			+ new Date(0) + "' SyncDate='" + new Date(0) + "'/></syncManifest>").getBytes());
		fill("gil", "pw", DIR);
		DeviceTest.click(sync, "SAVE");
		assertTrue(noted("SYNC").contains("Sync Failed!"));
		// Creating gone/a.txt lets SAVE accept the folder; file and folder are then deleted before
		// SYNC, so the sync finds its folder missing.
		Stash.put(Stash.getFactory().createContentElement(new URL("stash:/home/default/gone/a.txt"), "a".getBytes()));
		fill("gil", "pw", "stash:/home/default/gone");
		DeviceTest.click(sync, "SAVE");
		assertTrue(Stash.getFile(new URL("stash:/home/default/gone/a.txt")).delete() && Stash.getFile(new URL("stash:/home/default/gone")).delete());
		assertTrue(noted("SYNC").contains("Sync Failed!"));
	}

	@Test
	public void theManifestListsWhatToSendAndWhatToFetchAndRecordsTheSyncDates() throws Exception {
		put("m/new.txt", "n".getBytes(), 0);
		put("m/newer.txt", "n".getBytes(), 0);
		String mod = new Date(1500000000000L).toString(), synced = new Date(1600000000000L).toString();
		// A preSync reply in the peer's form, with one file in each of its four lists.
		Element e = DOMlet.create(("<preSync><absent-on-server><file url='" + DIR + "m/new.txt'/></absent-on-server><newer><file url='"
			+ DIR + "m/newer.txt'/></newer><older><file url='" + DIR + "m/old.txt' ModDate='" + mod + "' SyncDate='" + synced
			+ "'/></older><absent-on-client><file url='" + DIR + "m/gone.txt' ModDate='" + synced + "' SyncDate='" + mod
			+ "'/></absent-on-client></preSync>").toCharArray(), "reply").getDocumentElement();
		// The manifest turns absent-on-server and newer into the send list of stash content, and
		// older and absent-on-client into the fetch list with their ModDates; the checks below
		// show it also records each fetched file's SyncDate.
		SyncManifest m = new SyncManifest(e);
		assertEquals("[" + DIR + "m/new.txt, " + DIR + "m/newer.txt]", m.getSendList().toString());
		assertEquals(Arrays.asList(DIR + "m/old.txt", DIR + "m/gone.txt"), m.getFetchList());
		assertEquals(mod, m.getFetchModDates().get(DIR + "m/old.txt"));
		assertEquals(synced, m.getFetchModDates().get(DIR + "m/gone.txt"));
		assertEquals(new Date(synced), SyncManager.getSyncDate(new URL(DIR + "m/old.txt")));
		assertEquals(new Date(mod), SyncManager.getSyncDate(new URL(DIR + "m/gone.txt")));

		// new.txt has no sync date until addSyncDate records one, which can then be read back by
		// URL.
		ContentElement ce = (ContentElement) m.getSendList().elementAt(0);
		assertNull(SyncManager.getSyncDate(ce));
		Date now = SyncManager.getNow();
		SyncManager.addSyncDate(ce, now);
		assertEquals(now, SyncManager.getSyncDate(new URL(DIR + "m/new.txt")));
		// BEGINNING_OF_TIME lies before the epoch.
		assertTrue(new Date(SyncManager.BEGINNING_OF_TIME).before(new Date(0)));
	}
}
