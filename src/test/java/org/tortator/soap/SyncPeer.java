package org.tortator.soap;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.tortator.core.Engine;

/**
 * The sync peer of the README, on a free port, with its files in a new folder.
 */
public class SyncPeer {
	private static URL url;
	public static File syncDir;

	/**
	 * Copies conf/bootstrap-sync.xml and conf/config-sync.xml into the folder, with a free port and
	 * the given sync folder.
	 */
	public static File write(File dir, File syncDir) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		String config = new String(Files.readAllBytes(Paths.get("conf/config-sync.xml")))
			.replaceAll("<port>.*</port>", "<port>" + port + "</port>")
			.replaceAll("<SyncDir>.*</SyncDir>", "<SyncDir>" + syncDir + "</SyncDir>");
		Files.write(new File(dir, "config-sync.xml").toPath(), config.getBytes());
		File bootstrap = new File(dir, "bootstrap-sync.xml");
		Files.copy(Paths.get("conf/bootstrap-sync.xml"), bootstrap.toPath());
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
