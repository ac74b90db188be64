package org.tortator.soap;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.tortator.core.Engine;

/**
 * The sync peer's bootstrap-sync.xml and config-sync.xml in a new folder, with a free port.
 */
public class SyncPeer {
	private static URL url;
	public static File syncDir;

	public static File write(File dir, File syncDir) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		try (FileWriter w = new FileWriter(new File(dir, "config-sync.xml"))) {
			w.write("<config><port>" + port + "</port><SyncDir>" + syncDir + "</SyncDir></config>");
		}
		File bootstrap = new File(dir, "bootstrap-sync.xml");
		try (FileWriter w = new FileWriter(bootstrap)) {
			w.write("<bootstrap><stash dir=\"stash\"/><package>org/tortator/core/package.xml</package>"
				+ "<package>org/tortator/soap/services/sync/package.xml</package></bootstrap>");
		}
		return bootstrap;
	}

	public static URL endpoint(File bootstrap) throws Exception {
		String config = new String(Files.readAllBytes(new File(bootstrap.getParentFile(), "config-sync.xml").toPath()));
		String port = config.substring(config.indexOf("<port>") + 6, config.indexOf("</port>"));
		return new URL("http://127.0.0.1:" + port + "/soap/servlet/rpcrouter");
	}

	/**
	 * Boots the sync peer in this JVM once, as Engine does, and gives its SOAP URL.
	 */
	public static synchronized URL boot() throws Exception {
		if (url == null) {
			File dir = Files.createTempDirectory("syncpeer").toFile();
			syncDir = new File(dir, "sync");
			File bootstrap = write(dir, syncDir);
			System.setProperty("xoe.bootstrap", bootstrap.getPath());
			Engine.boot(bootstrap);
			url = endpoint(bootstrap);
		}
		return url;
	}
}
