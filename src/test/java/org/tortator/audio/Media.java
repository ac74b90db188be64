/*
 * Makes media files by running ffmpeg with the given arguments, writing to target/test-media/name,
 * and fails the test if ffmpeg exits with a status other than 0.
 */
package org.tortator.audio;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Media files that the tests make with ffmpeg, under target/test-media.
 */
public class Media {
	public static File make(String name, String... args) throws Exception {
		File file = new File("target/test-media/" + name);
		file.getParentFile().mkdirs();
		// -y overwrites an existing file, so each call makes the file anew; -loglevel error limits
		// ffmpeg's output to errors.
		List<String> command = new ArrayList<String>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y"));
		command.addAll(Arrays.asList(args));
		// The path comes last, where ffmpeg expects its output file; its extension chooses the
		// format.
		command.add(file.getPath());
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		return file;
	}

	/**
	 * A second of a 440 Hz tone, 44.1 kHz stereo, tagged.
	 */
	public static File tone(String name) throws Exception {
		// The lavfi sine source gives a mono tone, and -ac 2 makes it stereo. The tests read the
		// metadata back as ARTIST, TITLE, ALBUM and GENRE.
		return make(name, "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=1", "-ac", "2",
			"-metadata", "artist=The Testers", "-metadata", "title=Sine Song", "-metadata", "album=Tones",
			"-metadata", "genre=Ambient");
	}
}
