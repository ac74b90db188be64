/*
 * Boots the engine with the debug bootstrap, installs the audio package from its package.xml, then
 * decodes tone files made by ffmpeg and checks their PCM length, level and tags.
 * MP3SoundStreamTest reuses install and SECOND.
 */
package org.tortator.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import org.tortator.audio.codec.MP3Codec;
import org.tortator.audio.codec.OggCodec;
import org.tortator.core.Engine;
import org.tortator.core.packages.PackageManager;
import org.tortator.core.packages.XoePackage;

/**
 * The decoders, their native libraries loaded by the audio package, on files the test makes.
 */
public class CodecTest {
	/**
	 * One second of 16-bit stereo PCM at 44.1 kHz: 44100 frames × 2 channels × 2 bytes = 176400
	 * bytes.
	 */
	public static final int SECOND = 44100 * 4;

	@BeforeClass
	public static void install() throws Exception {
		Engine.boot(new File("conf/bootstrap-debug.xml"));
		PackageManager.install(new XoePackage(CodecTest.class.getResource("/org/tortator/audio/package.xml")));
	}

	/**
	 * Reads 1000 bytes at a time until read returns a negative count, then closes the codec.
	 */
	static byte[] decode(Codec codec, File file) throws IOException {
		codec.setInputStream(new FileInputStream(file));
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		byte[] b = new byte[1000];
		int n;
		while ((n = codec.read(b, 0, b.length)) >= 0)
			pcm.write(b, 0, n);
		codec.close();
		return pcm.toByteArray();
	}

	/**
	 * The largest sample of 16-bit signed little-endian PCM.
	 */
	static int peak(byte[] pcm) {
		int peak = 0;
		for (int i = 0; i < pcm.length; i += 2)
			peak = Math.max(peak, Math.abs((short) (pcm[i] & 0xff | pcm[i + 1] << 8)));
		return peak;
	}

	@Test
	public void anMp3DecodesToPcmAndGivesItsTags() throws Exception {
		Map<String, Object> tags = new HashMap<String, Object>();
		MP3Codec codec = new MP3Codec();
		// Each tag the codec reports arrives as a name and a value, which are put into the map.
		codec.addCodecListener(tags::put);
		byte[] pcm = decode(codec, Media.tone("tone.mp3"));
		assertEquals(SECOND, pcm.length);
		// The level must fall between 2000 and 4000: neither silent nor near full scale.
		assertTrue(peak(pcm) > 2000 && peak(pcm) < 4000);
		assertEquals("The Testers", tags.get("ARTIST"));
		assertEquals("Sine Song", tags.get("TITLE"));
		assertEquals("Tones", tags.get("ALBUM"));
		assertEquals("Ambient", tags.get("GENRE"));
	}

	@Test
	public void anOggDecodesToPcm() throws Exception {
		byte[] pcm = decode(new OggCodec(), Media.tone("tone.ogg"));
		assertEquals(SECOND, pcm.length);
		assertTrue(peak(pcm) > 2000 && peak(pcm) < 4000);
	}

	/**
	 * setInputStream itself throws on data that is not Ogg, before any read.
	 */
	@Test(expected = IOException.class)
	public void dataThatIsNoOggIsRefused() throws Exception {
		new OggCodec().setInputStream(new ByteArrayInputStream("no ogg".getBytes()));
	}
}
