package org.tortator.display.dom.xhtml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import org.tortator.audio.Media;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.core.services.ServiceLocator;
import org.tortator.display.dom.plugin.NPServiceBase;
import org.tortator.display.dom.plugin.PluginPlayer;

/**
 * The plugin glue: an embed plays its clip through a Netscape plugin, the stand-in mplayer
 * plugin, in the window the glue gives it.
 */
public class PluginPlayerTest {
	static boolean mplayerRuns() {
		return ProcessHandle.current().children().anyMatch(p -> p.info().command().orElse("").endsWith("mplayer"));
	}

	static boolean red(Robot robot, Component c) {
		Point p = c.getLocationOnScreen();
		Color color = robot.getPixelColor(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
		return color.getRed() > 200 && color.getGreen() < 60 && color.getBlue() < 60;
	}

	/**
	 * The red clip, with the stand-in mplayer plugin registered for it.
	 */
	static File clip() throws Exception {
		System.loadLibrary("pluginplayer");
		ServiceLocator.registerService(new NPServiceBase() {
			public String[] getFeatures(String functionality) {
				return new String[] { "mimetype", "video/mpeg", "extension", "mpg" };
			}

			public String getLibrary() {
				return new File("target/native/libmplayer.sox").getAbsolutePath();
			}
		});
		return Media.make("red.mpg", "-f", "lavfi", "-i", "color=c=red:size=160x120:rate=25", "-t", "20",
			"-c:v", "mpeg1video", "-g", "1", "-q:v", "1");
	}

	/**
	 * A page's embed of the source, started.
	 */
	static Embed embed(File source) throws Exception {
		XDocument doc = DOMlet.create(("<html xmlns='http://www.w3.org/1999/xhtml'><body><embed id='e' type='video/mpeg'"
			+ " width='160' height='120' src='" + source.toURI() + "'/></body></html>").toCharArray(), "");
		Embed embed = (Embed) doc.getElementById("e");
		embed.update(null, "start");
		return embed;
	}

	@Test
	public void anEmbedPlaysItsClipThroughThePlugin() throws Exception {
		File clip = clip();
		Embed embed = embed(clip);
		Shown shown = new Shown((XDocument) embed.getOwnerDocument(), 300, 240);
		try {
			PluginPlayer player = (PluginPlayer) embed.getPlugin().getVis();
			Robot robot = new Robot();
			Shown.waitFor(() -> red(robot, player));
			assertTrue(player.isRunning());
			assertTrue(mplayerRuns());
			assertTrue(red(robot, player));

			embed.update(null, "stop");
			assertFalse(player.isRunning());
			assertFalse(mplayerRuns());
			Shown.settle();
			assertFalse(red(robot, player));

			// a new source closes the plugin's instance and opens another
			embed.getPlugin().setAttributeNS(null, "src", clip.toURI().toString());
			embed.update(null, "start");
			Shown.waitFor(() -> red(robot, player));
			assertTrue(red(robot, player));
			embed.update(null, "stop");

			// a source that no plugin plays closes the plugin, which plays nothing
			embed.getPlugin().setAttributeNS(null, "src", "clip.none");
			embed.update(null, "start");
			assertFalse(player.isRunning());
		} finally {
			shown.close();
		}
	}

	/**
	 * A stop, while the reader of a live stream waits for the player to hand it data, lets the
	 * reader end before it returns.
	 */
	@Test
	public void aStopLetsTheReaderEndFirst() throws Exception {
		byte[] data = Arrays.copyOf(Files.readAllBytes(clip().toPath()), 4096);
		File fifo = new File(Files.createTempDirectory("live").toFile(), "live.mpg");
		new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
		Embed embed = embed(fifo);
		Shown shown = new Shown((XDocument) embed.getOwnerDocument(), 300, 240);
		try (FileOutputStream out = new FileOutputStream(fifo)) {
			PluginPlayer player = (PluginPlayer) embed.getPlugin().getVis();
			synchronized (player) {
				out.write(data);
				Thread reader;
				while ((reader = Thread.getAllStackTraces().entrySet().stream().filter(t -> t.getKey().getState() == Thread.State.BLOCKED
					&& Arrays.toString(t.getValue()).contains("PluginPlayer$Stream.run")).map(t -> t.getKey()).findAny().orElse(null)) == null)
					Thread.sleep(10);
				player.stop();
				assertNotEquals(Thread.State.BLOCKED, reader.getState());
			}
		} finally {
			shown.close();
		}
	}
}
