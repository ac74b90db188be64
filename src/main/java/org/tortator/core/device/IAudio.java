package org.tortator.core.device;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

import org.tortator.core.services.IService;

/**
 * The device's sound output: PCM data in the format set, at the volume set.
 */
public interface IAudio extends IService {
	void open() throws IOException;

	void close();

	void setFormat(AudioFormat format) throws IOException;

	int write(byte[] data, int offset, int len) throws IOException;

	void setVolume(int percent) throws IOException;
}
