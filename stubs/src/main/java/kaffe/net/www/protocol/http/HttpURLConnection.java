package kaffe.net.www.protocol.http;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Stands in for the Kaffe VM's HTTP client connection: an HTTP/1.0 client over the socket that
 * makeSocket gives (through the proxy that setProxy names, if any). It sends the request method,
 * the request properties and the body written to getOutputStream, reads the status and the
 * headers (each handed to setHeaderField) and follows redirects. Subclasses change the socket,
 * the default port and the proxy, and see each request before it is sent (setRequestProperties).
 */
public class HttpURLConnection extends java.net.HttpURLConnection {
	private static String proxyHost;
	private static int proxyPort = -1;

	private final Vector keys = new Vector();
	private final Vector values = new Vector();
	private ByteArrayOutputStream body;
	private Socket socket;
	private InputStream in;

	public HttpURLConnection(URL url) {
		super(url);
	}

	/**
	 * The proxy every connection goes through from now on; a null host, none.
	 */
	public static void setProxy(String host, int port) {
		proxyHost = host;
		proxyPort = port;
	}

	protected String getProxyHost() {
		return proxyHost;
	}

	/**
	 * The proxy's port; -1 means the default port.
	 */
	protected int getProxyPort() {
		return proxyPort;
	}

	protected int defaultPort() {
		return 80;
	}

	/**
	 * A socket whose connect and reads end when the thread is interrupted (Thread.interrupt stops
	 * a load).
	 */
	protected Socket makeSocket(String host, int port) throws IOException {
		return SocketChannel.open(new InetSocketAddress(host, port)).socket();
	}

	/**
	 * Records a header of the response.
	 */
	protected void setHeaderField(String key, String value) {
		keys.addElement(key);
		values.addElement(value);
	}

	/**
	 * Called before each request is sent, while request properties may still be set.
	 */
	protected void setRequestProperties() {
	}

	public void deleteRequestProperty(String key) {
		if (getRequestProperty(key) != null)
			setRequestProperty(key, null);
	}

	public OutputStream getOutputStream() throws IOException {
		if (connected)
			throw new IOException("already connected");
		if (body == null)
			body = new ByteArrayOutputStream();
		return body;
	}

	public void connect() throws IOException {
		if (connected)
			return;
		for (int redirects = 0;; redirects++) {
			request();
			String location = header("Location");
			if (responseCode / 100 != 3 || location == null || !getInstanceFollowRedirects() || redirects == 20)
				break;
			disconnect();
			url = new URL(url, location);
			method = "GET";
			body = null;
		}
		connected = true;
	}

	private void request() throws IOException {
		keys.removeAllElements();
		values.removeAllElements();
		setRequestProperties();
		int port = url.getPort() < 0 ? defaultPort() : url.getPort();
		String host = getProxyHost();
		String file = url.getFile().length() == 0 ? "/" : url.getFile();
		if (host != null)
			file = url.getProtocol() + "://" + url.getHost() + ":" + port + file;
		socket = host == null ? makeSocket(url.getHost(), port) : makeSocket(host, getProxyPort() < 0 ? defaultPort() : getProxyPort());
		StringBuffer sb = new StringBuffer(method + " " + file + " HTTP/1.0\r\nHost: " + url.getHost() + ":" + port + "\r\n");
		Map properties = getRequestProperties();
		for (Iterator i = properties.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			for (Iterator v = ((List) properties.get(key)).iterator(); v.hasNext();) {
				Object value = v.next();
				if (value != null)
					sb.append(key).append(": ").append(value).append("\r\n");
			}
		}
		if (body != null)
			sb.append("Content-Length: ").append(body.size()).append("\r\n");
		OutputStream out = socket.getOutputStream();
		out.write(sb.append("\r\n").toString().getBytes("ISO-8859-1"));
		if (body != null)
			body.writeTo(out);
		out.flush();
		in = new BufferedInputStream(new FilterInputStream(socket.getInputStream()) {
			public int read(byte[] b, int off, int len) throws IOException {
				try {
					return super.read(b, off, len);
				} catch (ClosedByInterruptException e) {
					// as an interrupted read: the interrupt is taken by this exception
					Thread.interrupted();
					throw new InterruptedIOException("stopped: " + url);
				}
			}
		});
		String status = readLine();
		String[] parts = status.split(" ", 3);
		if (!parts[0].startsWith("HTTP/") || parts.length < 2)
			throw new IOException("not an HTTP response from " + url + ": " + status);
		responseCode = Integer.parseInt(parts[1]);
		responseMessage = parts.length > 2 ? parts[2] : "";
		keys.addElement(null);
		values.addElement(status);
		for (String line; (line = readLine()).length() > 0;) {
			int colon = line.indexOf(':');
			if (colon > 0)
				setHeaderField(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
	}

	private String readLine() throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0)
				break;
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	public InputStream getInputStream() throws IOException {
		connect();
		if (responseCode == HTTP_NOT_FOUND || responseCode == HTTP_GONE)
			throw new FileNotFoundException(url.toString());
		if (responseCode >= 400)
			throw new IOException("HTTP " + responseCode + " " + responseMessage + " for " + url);
		return in;
	}

	public InputStream getErrorStream() {
		return connected && responseCode >= 400 ? in : null;
	}

	public String getHeaderField(String name) {
		try {
			connect();
		} catch (IOException e) {
			return null;
		}
		return header(name);
	}

	private String header(String name) {
		for (int i = keys.size() - 1; i >= 0; i--)
			if (name.equalsIgnoreCase((String) keys.elementAt(i)))
				return (String) values.elementAt(i);
		return null;
	}

	public String getHeaderFieldKey(int n) {
		return n < keys.size() ? (String) keys.elementAt(n) : null;
	}

	public String getHeaderField(int n) {
		return n < values.size() ? (String) values.elementAt(n) : null;
	}

	public void disconnect() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// closed already
		}
	}

	public boolean usingProxy() {
		return getProxyHost() != null;
	}
}
