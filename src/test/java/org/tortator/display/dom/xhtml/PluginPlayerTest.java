package org.tortator.display.dom.xhtml;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Robot;
import java.io.File;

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

	@Test
	public void anEmbedPlaysItsClipThroughThePlugin() throws Exception {
		System.loadLibrary("pluginplayer");
		File clip = Media.make("red.mpg", "-f", "lavfi", "-i", "color=c=red:size=160x120:rate=25", "-t", "20",
			"-c:v", "mpeg1video", "-g", "1", "-q:v", "1");
		ServiceLocator.registerService(new NPServiceBase() {
			public String[] getFeatures(String functionality) {
				return new String[] { "mimetype", "video/mpeg", "extension", "mpg" };
			}

			public String getLibrary() {
				return new File("target/native/libmplayer.sox").getAbsolutePath();
			}
		});
		XDocument doc = DOMlet.create(("<html xmlns='http://www.w3.org/1999/xhtml'><body><embed id='e' type='video/mpeg'"
			+ " width='160' height='120' src='" + clip.toURI() + "'/></body></html>").toCharArray(), "");
		Embed embed = (Embed) doc.getElementById("e");
		embed.update(null, "start");
		Shown shown = new Shown(doc, 300, 240);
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
		} finally {
			shown.close();
		}
	}
}
