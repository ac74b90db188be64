package org.tortator.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import org.tortator.audio.CodecTest;
import org.tortator.audio.Media;
import org.tortator.controlpanel.ControlPanelTest;
import org.tortator.core.Engine;
import org.tortator.core.IShell;
import org.tortator.core.content.ContentCache;
import org.tortator.core.content.ContentElement;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.XMLWriter;
import org.tortator.display.dom.IViewableDocumentBuilder;
import org.tortator.servlet.XoeServlet;
import org.tortator.shell.DeviceTest;

/**
 * The media player on the device of stubs/device: an MP3 of the stash, opened through its
 * content handler, shows its tags and plays through the device's IAudio, whose /dev/dsp takes
 * the PCM; its volume control's far end sets the device's volume to the full; a song started
 * after a stop can be paused.
 */
public class MediaPlayerTest {
	@Test
	public void anMp3OfTheStashPlaysThroughTheDevicesAudio() throws Exception {
		File run = Files.createTempDirectory("device").toFile();
		String page = ControlPanelTest.run(0, "stubs/device", run.getPath(), ControlPanelTest.JAVA, "-cp", ControlPanelTest.CLASSPATH,
			"-Djava.library.path=target/native", "-Djava.awt.headless=false", MediaPlayerTest.class.getName());
		for (String tag : new String[] { "song.mp3", "The Testers", "Sine Song", "Tones", "Ambient" })
			assertTrue(page, page.contains(tag));
		assertTrue(page, page.contains("played " + CodecTest.SECOND + "\n"));
		assertTrue(page, page.contains("after a stop PAUSE"));
		assertEquals("16 2 44100", state(run, "format"));
		assertEquals("100", state(run, "volume"));
	}

	static String state(File run, String name) throws Exception {
		return new String(Files.readAllBytes(new File(run, name).toPath())).trim();
	}

	/**
	 * The device UI, where the player opens the song and its volume is set to the far end; once the
	 * song has been played, it is stopped and started again.
	 */
	public static void main(String[] args) throws Exception {
		DeviceTest.boot();
		DeviceTest.click((XoeServlet) ServiceLocator.findImplementor(IShell.INTERFACE), DeviceTest.entry("mediaplayer"));
		File song = new File(Engine.getStashDirectory(), "song.mp3");
		Files.copy(Media.tone("song.mp3").toPath(), song.toPath());
		ContentElement content = ContentCache.fetch("stash:/song.mp3");
		Main player = (Main) content.getType().getService(IViewableDocumentBuilder.INTERFACE);
		player.getViewableDocument(content);
		System.out.println(XMLWriter.getXML(DeviceTest.shown(player)));
		EventQueue.invokeAndWait(() -> player.volControl.setValue(Integer.MAX_VALUE));
		DeviceTest.click(player, Main.ADJUST_VOLUME);
		File dsp = new File(System.getenv("DEVICE_STATE"), "dsp");
		for (int i = 0; i < 100 && dsp.length() < CodecTest.SECOND; i++)
			Thread.sleep(100);
		Thread.sleep(300);
		System.out.println("played " + dsp.length());
		DeviceTest.click(player, Main.STOP);
		player.getViewableDocument(content);
		System.out.println("after a stop " + player.playpause.getAttribute("onclick"));
		System.exit(0);
	}
}
