/*
 * Stand-in for the Kaffe VM's kaffe.io.RtpMediaStream: the stream an RTP connection gives, each
 * packet led by a 12-byte RTP header.
 */
package kaffe.io;

import java.io.FilterInputStream;
import java.io.InputStream;

public class RtpMediaStream extends FilterInputStream {
	public RtpMediaStream(InputStream in) {
		super(in);
	}
}
