/*
 * Starts the sync peer as a child JVM with a fresh configuration from SyncPeer.write and waits for
 * its log to report the sync server. It then makes one preSync call for a new user. The test
 * passes when the reply's return holds a preSync element, the user's manifest exists in the sync
 * folder and the process is still alive; the child is destroyed in every case.
 */
package org.tortator.soap.services.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Stack;
import java.util.Vector;

import org.junit.Test;

import org.tortator.core.xpath.XPath;
import org.tortator.soap.SoapService;
import org.tortator.soap.SyncPeer;

/**
 * The sync peer started as the README starts it: Engine with bootstrap-sync.xml.
 */
public class SyncPeerTest {
	@Test(timeout = 60000)
	public void startsAndAnswersOnTheConfiguredPort() throws Exception {
		File dir = Files.createTempDirectory("peer").toFile(), syncDir = new File(dir, "sync");
		File bootstrap = SyncPeer.write(dir, syncDir);
		URL url = SyncPeer.endpoint(bootstrap);
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
			"-Dxoe.bootstrap=" + bootstrap, "org.tortator.core.Engine").redirectErrorStream(true)
			.redirectOutput(new File(dir, "peer.log")).start();
		try {
			File log = new File(dir, "peer.log");
			while (!new String(Files.readAllBytes(log.toPath())).contains("installed sync-server")) {
				assertTrue("the peer runs", p.isAlive());
				Thread.sleep(200);
			}
			// Pushed password first, so the three empty Vectors end on top; a preSync for an
			// unknown user creates that user's manifest.
			Stack params = new Stack();
			params.push("pw");
			params.push("carl");
			params.push(new Vector());
			params.push(new Vector());
			params.push(new Vector());
			assertEquals("preSync", XPath.findFirstNode(new SoapService().call(XoeSync.SERVICE_ID, "preSync", params, url),
				"*/return/*").getNodeName());
			assertTrue(new File(syncDir, "carl/manifest.xml").isFile());
			assertTrue("still running", p.isAlive());
		} finally {
			p.destroy();
		}
	}
}
