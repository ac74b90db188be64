package kaffe.net.www.protocol.rtsp;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stands in for the Kaffe VM's kaffe.net.www.protocol.rtsp.Handler: the rtsp: URL scheme, whose
 * connections are this folder's RtspURLConnection.
 */
public class Handler extends URLStreamHandler {
	protected URLConnection openConnection(URL url) {
		return new RtspURLConnection(url);
	}

	protected int getDefaultPort() {
		return 554;
	}
}
