/*
 * Opens song.mp3 in MP3SoundStream and runs open, start and stop on a thread of its own. A
 * listener records every event type, adds the lengths of the SoundStreamEvents to bytes, and
 * pauses the stream at its first DATA event. The tests then check the tags, that a paused stream
 * delivers nothing, and that play or stop lets the thread finish. JUnit makes a new instance for
 * each test, so types and bytes start empty each time.
 */
package org.tortator.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sound.sampled.LineEvent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An MP3 stream played as the media player plays it: the line's events, pause, play and stop.
 */
public class MP3SoundStreamTest {
	@BeforeClass
	public static void install() throws Exception {
		CodecTest.install();
	}

	/**
	 * A Vector, because the player thread appends while the test thread reads.
	 */
	final List<LineEvent.Type> types = new Vector<LineEvent.Type>();
	long bytes;

	/**
	 * A stream of the tone playing in a thread of its own, that pauses at its first block.
	 */
	Thread play(MP3SoundStream stream) throws Exception {
		stream.open(Media.tone("song.mp3").toURI().toURL());
		stream.addLineListener(e -> {
			types.add(e.getType());
			// bytes is still 0 only during the first DATA event, since its length is added after
			// this check; later events do not pause.
			if (e.getType() == SoundStreamEvent.Type.DATA && bytes == 0)
				stream.pause();
			if (e instanceof SoundStreamEvent)
				bytes += ((SoundStreamEvent) e).getLength();
		});
		Thread t = new Thread(() -> {
			stream.open();
			stream.start();
			stream.stop();
		});
		t.start();
		// Waits up to 100 × 20 ms = 2 s for the first data to be counted.
		for (int i = 0; i < 100 && bytes == 0; i++)
			Thread.sleep(20);
		return t;
	}

	@Test
	public void aStreamSendsItsPcmAsEventsAndGivesItsTags() throws Exception {
		MP3SoundStream stream = new MP3SoundStream();
		Thread t = play(stream);
		Map<String, String> comments = new HashMap<String, String>();
		for (Comment c : stream.getComments())
			comments.put(c.getName(), c.getValue());
		assertEquals("The Testers", comments.get("ARTIST"));
		assertEquals("Sine Song", comments.get("TITLE"));
		assertEquals("Tones", comments.get("ALBUM"));
		assertEquals("Ambient", comments.get("GENRE"));

		// While paused, the count must not change over 200 ms, and the thread must still be alive.
		long paused = bytes;
		Thread.sleep(200);
		assertTrue(t.isAlive());
		assertEquals(paused, bytes);
		stream.play();
		t.join(5000);
		assertFalse(t.isAlive());
		// After play, the whole second of PCM, and no more, has passed through the events.
		assertEquals(CodecTest.SECOND, bytes);
		// Events come in order: OPEN first, then TYPE, with DATA last.
		assertEquals(LineEvent.Type.OPEN, types.get(0));
		assertEquals(SoundStreamEvent.Type.TYPE, types.get(1));
		assertEquals(SoundStreamEvent.Type.DATA, types.get(types.size() - 1));
		assertEquals(MP3SoundStream.PCM, stream.getFormat());
	}

	@Test
	public void stopEndsAPausedStream() throws Exception {
		MP3SoundStream stream = new MP3SoundStream();
		Thread t = play(stream);
		long paused = bytes;
		// stop on a paused stream lets the thread finish without delivering more data.
		stream.stop();
		t.join(5000);
		assertFalse(t.isAlive());
		assertEquals(paused, bytes);
	}

	@Test
	public void aClosedLineIsNotOpenAndTheVolumeIsThereBeforeTheControlsAreListed() throws Exception {
		MP3SoundStream stream = new MP3SoundStream();
		stream.open();
		assertTrue(stream.isOpen());
		stream.close();
		assertFalse(stream.isOpen());
		// Clears the first slot of the shared static XOE_CONTROLS; getControl(VOLUME) must still
		// give an XoeControl.
		XoeLine.XOE_CONTROLS[0] = null;
		assertTrue(stream.getControl(XoeControl.Type.VOLUME) instanceof XoeControl);
	}
}
