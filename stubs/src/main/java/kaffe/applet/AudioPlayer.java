/*
 * Stand-in for the Kaffe VM's kaffe.applet.AudioPlayer: an applet's audio clip, played through
 * javax.sound.sampled.
 */
package kaffe.applet;

import java.applet.AudioClip;
import java.net.URL;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

public class AudioPlayer implements AudioClip {
	private final URL url;
	private Clip clip;

	public AudioPlayer(URL url) {
		this.url = url;
	}

	private synchronized Clip clip() throws Exception {
		if (clip == null) {
			clip = AudioSystem.getClip();
			clip.open(AudioSystem.getAudioInputStream(url));
		}
		return clip;
	}

	public void play() {
		try {
			Clip c = clip();
			c.setFramePosition(0);
			c.start();
		} catch (Exception e) {
			// no sound device or an unreadable clip: the applet goes on silently
		}
	}

	public void loop() {
		try {
			clip().loop(Clip.LOOP_CONTINUOUSLY);
		} catch (Exception e) {
			// as play
		}
	}

	public synchronized void stop() {
		if (clip != null)
			clip.stop();
	}
}
