/*
 * Installs the mplayer plugin package built into target/packages and checks that its files land in
 * the stash's plugins folder and are gone after uninstalling. It also checks that a video page
 * plays, through the package's plugin, either a file in the stash or an RTSP stream. The clip is
 * made once before the tests: a 20-second red MPEG-1 video in which every frame is a key frame.
 * play() shows a page by its URL and passes when the centre pixel of the player turns red. The
 * stream test starts a separate streaming process on a free loopback port and waits for that port
 * to accept connections before it plays.
 */
package org.tortator.display.dom.xhtml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.tortator.display.dom.xhtml.PluginPlayerTest.red;

import java.awt.Component;
import java.awt.Robot;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import org.tortator.audio.Media;
import org.tortator.core.Engine;
import org.tortator.core.dom.XDocument;
import org.tortator.core.packages.PackageManager;
import org.tortator.core.packages.XoePackage;
import org.tortator.display.dom.URLViewer;
import org.tortator.shell.DeviceTest;

/**
 * The mplayer plugin package of the build on the device UI: installed, it unpacks its files into
 * the stash's folder plugins and the video pages play through its plugin, of a file of the stash
 * or of an rtsp: stream that vlc serves on loopback; uninstalled, its files are gone.
 */
public class PluginPackageTest {
	/**
	 * Paths under the stash directory that the package installs; index 1 is the shared library
	 * whose execute bit the test waits for.
	 */
	static final String[] FILES = { "plugins/mplayer", "plugins/libmplayer.so", "plugins/codecs.conf" };
	static File clip;

	@BeforeClass
	public static void boot() throws Exception {
		DeviceTest.boot();
		clip = Media.make("red.mpg", "-f", "lavfi", "-i", "color=c=red:size=160x120:rate=25", "-t", "20", "-c:v", "mpeg1video", "-g", "1");
	}

	static XoePackage install() throws Exception {
		File archive = new File("target/packages/mplayer-1.0.xoe");
		XoePackage pkg = new XoePackage(new FileInputStream(archive), archive.toURI().toString());
		PackageManager.install(pkg);
		return pkg;
	}

	/**
	 * Shows the page of the URL until its player shows the clip, then stops it.
	 */
	static void play(String url) throws Exception {
		XDocument page = new URLViewer().getPage(url);
		Shown shown = new Shown(page, 300, 240);
		try {
			Component player = ((Embed) page.getElementById("PLAYER")).getPlugin().getVis();
			Robot robot = new Robot();
			Shown.waitFor(() -> red(robot, player));
			assertTrue(red(robot, player));
		} finally {
			((Embed) page.getElementById("PLAYER")).getPlugin().stop();
			shown.close();
		}
	}

	@Test
	public void thePackageUnpacksItsFilesWhoseVideoPluginPlaysAndRemovesThem() throws Exception {
		XoePackage pkg = install();
		for (String f : FILES)
			assertTrue(f, new File(Engine.getStashDirectory(), f).isFile());
		// The execute bit can be set after the file appears, so the test polls for it.
		Shown.waitFor(() -> new File(Engine.getStashDirectory(), FILES[1]).canExecute());
		assertTrue(new File(Engine.getStashDirectory(), FILES[1]).canExecute());
		// The clip is copied into the stash so that the stash:/red.mpg URL can reach it.
		Files.copy(clip.toPath(), new File(Engine.getStashDirectory(), "red.mpg").toPath());
		play("stash:/red.mpg");
		PackageManager.uninstall(pkg);
		for (String f : FILES)
			assertFalse(f, new File(Engine.getStashDirectory(), f).exists());
	}

	@Test
	public void anRtspStreamPlaysThroughTheRegisteredHandler() throws Exception {
		int port;
		// Binding port 0 picks a free port, which is then closed so that the server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Runs the streaming server as the nobody user. It reads the clip from standard input,
		// serves it over RTSP on the chosen port and writes its output to a log file.
		ProcessBuilder vlc = new ProcessBuilder("setpriv", "--reuid=nobody", "--regid=nogroup", "--clear-groups", "cvlc", "-q", "-",
			"--sout", "#rtp{sdp=rtsp://127.0.0.1:" + port + "/red.mpg,mux=ts}").redirectInput(clip).redirectErrorStream(true)
			.redirectOutput(new File("target/test-media/vlc.log"));
		vlc.environment().put("HOME", "/tmp");
		Process server = vlc.start();
		XoePackage pkg = install();
		try {
			// Polls for up to 200 times 100 ms, that is 20 seconds, for the server to accept
			// connections; if it never does, play still runs and fails.
			for (int i = 0; i < 200 && !listens(port); i++)
				Thread.sleep(100);
			play("rtsp://127.0.0.1:" + port + "/red.mpg");
		} finally {
			// The package is uninstalled and the server killed whether or not playing succeeded.
			PackageManager.uninstall(pkg);
			server.destroy();
		}
	}

	/**
	 * True once a TCP connection to the loopback port succeeds; the socket is closed straight
	 * away.
	 */
	static boolean listens(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
