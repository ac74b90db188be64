package org.tortator.audio.codec;

import java.io.FilterInputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;

import org.w3c.dom.Document;
import org.tortator.audio.Codec;

/**
 * MP3Codec decodes a stream of MP3 data into PCM data using a native decoder.
 *
 * @see org.tortator.audio.Codec Codec
 */

public class MP3Codec extends Codec {

    private Object internal; 
    
    public String[] getInterfaces(String type) {
        return INTERFACES;
    }
    
    public String[] getFeatures(String type) {
        return null;
    }
    
    public String[] getFunctionalities() {
        return null;
    }
    
    public String[] getInformation() {
        return null;
    }
    
    public void init(Document info) {
        
    }
	
    /**
     * Construct a MP3 codec 
     */

    public MP3Codec() {
        super();
    }
	
	private byte[] rawdata = new byte[16384];
	private int rawlen;

    /**
     * Open the codec and get ready to decode, using a default format of
     * 44100 Hz, 16 bit, stereo, unsigned, little-endian.
     */

    public void openCodec() {
        this.openCodec(new AudioFormat(
		    44100.0F, 16, 2, false, false));
    }
    
    public void openCodec(AudioFormat fmt) {
		// Only the sample rate, truncated to an int (44100.0 becomes 44100), and the channel count
		// reach the decoder; sample size, signedness and byte order are not passed.
		this.internal = openCodec0(
		    (int)fmt.getSampleRate(), fmt.getChannels());
    }

    /**
     * Decode a stream of MP3 into PCM data.
     *
     * @param buf the buffer used to hold the data
     * @param offset offset within the buffer to start writting the decoded data
     * @param len number of bytes to write into the given buffer
     * @return the number of bytes decoded and filled
     * @exception IOException if reading the input stream fails
     */

    public int readCodec(byte[] buf, int offset, int len) throws IOException {
		// First call passes no raw input, so it only drains decoded PCM still pending from earlier
		// input.
		int res = decodeCodec0(buf, offset, len, internal, null, 0);
		if(res > 0) {
		    return res;
		}
		// no decoded data pending: refill the raw buffer from the input and decode again
		int count;
		// Refills at most 16384 bytes, one byte at a time, stopping early at end of stream.
		for(count = 0; count < rawdata.length; count++) {
		    int data = in.read();
		    if(data == -1) {
		        break;
		    }
		    rawdata[count] = (byte)data;
		}
		// When the stream is already exhausted, nothing is fed and the non-positive result of the
		// first decode is returned.
		if(count > 0) {
		    res = decodeCodec0(buf, offset, len, internal, rawdata, count);
		}
		return res;
    }

    /**
     * Close the codec and release all the resources.
     */

    public void closeCodec() {
		closeCodec0(internal);
		// The native handle is dropped, so openCodec must run again before decoding.
		internal = null;
	}
	
	public AudioFormat.Encoding[] getInputFormats() {
	    return new AudioFormat.Encoding[0];
	}
	
	public AudioFormat.Encoding[] getOutputFormats() {
	    return new AudioFormat.Encoding[0];
	}
	
	private void callbackstr(String key, String value) {
	    this.codecEvent(key, value);
	}
	
	private void callbackint(String key, int value) {
	    this.codecEvent(key, new Integer(value));
	}
    
    // declaration of native methods    
    private native Object openCodec0(int rate, int channels);
    private native int decodeCodec0(byte[] buf, int offset, int len, Object internal, byte[] rawdata, int rawlen);
    private native void closeCodec0(Object internal);

}
