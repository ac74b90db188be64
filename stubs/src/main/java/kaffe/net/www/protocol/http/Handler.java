package kaffe.net.www.protocol.http;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stands in for the Kaffe VM's kaffe.net.www.protocol.http.Handler: the http: URL scheme, whose
 * connections are this folder's HttpURLConnection.
 */
public class Handler extends URLStreamHandler {
	protected URLConnection openConnection(URL url) {
		return new HttpURLConnection(url);
	}

	protected int getDefaultPort() {
		return 80;
	}
}
