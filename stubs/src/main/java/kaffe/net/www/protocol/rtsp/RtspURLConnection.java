package kaffe.net.www.protocol.rtsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import kaffe.io.RtpMediaStream;

/**
 * Stands in for the Kaffe VM's RTSP client connection: a small RTSP/1.0 client. It asks the
 * server for the description of the URL (DESCRIBE), sets up the first stream it names as RTP
 * over UDP to a port of its own (SETUP) and starts it (PLAY). Its input stream is an
 * RtpMediaStream whose each read gives one RTP packet, header and payload; it ends when the
 * server has sent nothing for ten seconds, and closing it ends the session (TEARDOWN).
 */
public class RtspURLConnection extends URLConnection {
	private Socket socket;
	private DatagramSocket rtp;
	private int cseq;
	private String base;
	private String session;
	private long lastRequest;

	public RtspURLConnection(URL url) {
		super(url);
	}

	public void connect() throws IOException {
		if (connected)
			return;
		socket = new Socket(url.getHost(), url.getPort() < 0 ? 554 : url.getPort());
		Hashtable answer = request("DESCRIBE", url.toString(), "Accept: application/sdp\r\n");
		base = answer.containsKey("content-base") ? (String) answer.get("content-base") : url.toString();
		String sdp = (String) answer.get("");
		int media = sdp.indexOf("\nm=");
		int control = media < 0 ? -1 : sdp.indexOf("\na=control:", media);
		String track = control < 0 ? base : sdp.substring(control + 11, sdp.indexOf('\n', control + 1)).trim();
		if (!track.startsWith("rtsp:"))
			track = track.equals("*") ? base : base + (base.endsWith("/") ? "" : "/") + track;
		rtp = new DatagramSocket();
		rtp.setSoTimeout(10000);
		answer = request("SETUP", track, "Transport: RTP/AVP;unicast;client_port=" + rtp.getLocalPort() + "-" + (rtp.getLocalPort() + 1) + "\r\n");
		session = ((String) answer.get("session")).split(";")[0];
		request("PLAY", base, "");
		connected = true;
	}

	/**
	 * Sends a request and reads its answer: the headers under their names in lower case, the
	 * body under "".
	 */
	private synchronized Hashtable request(String method, String uri, String headers) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write((method + " " + uri + " RTSP/1.0\r\nCSeq: " + ++cseq + "\r\n" + (session == null ? "" : "Session: " + session + "\r\n")
			+ headers + "\r\n").getBytes("ISO-8859-1"));
		out.flush();
		lastRequest = System.currentTimeMillis();
		InputStream in = socket.getInputStream();
		String status = readLine(in);
		if (!status.startsWith("RTSP/1.0 200"))
			throw new IOException(method + " " + uri + ": " + status);
		Hashtable answer = new Hashtable();
		for (String line; (line = readLine(in)).length() > 0;) {
			int colon = line.indexOf(':');
			if (colon > 0)
				answer.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		byte[] body = new byte[Integer.parseInt((String) answer.getOrDefault("content-length", "0"))];
		for (int n = 0, r; n < body.length; n += r)
			if ((r = in.read(body, n, body.length - n)) < 0)
				throw new IOException("the answer to " + method + " ends early");
		answer.put("", new String(body, "ISO-8859-1").replace("\r", ""));
		return answer;
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int c; (c = in.read()) != '\n' && c >= 0;)
			if (c != '\r')
				sb.append((char) c);
		return sb.toString();
	}

	public InputStream getInputStream() throws IOException {
		connect();
		return new RtpMediaStream(new InputStream() {
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 1 ? -1 : b[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				// the server ends a session that has been silent for a minute
				if (System.currentTimeMillis() - lastRequest > 30000)
					request("GET_PARAMETER", base, "");
				DatagramPacket packet = new DatagramPacket(b, off, len);
				try {
					rtp.receive(packet);
				} catch (SocketTimeoutException e) {
					return -1;
				}
				return packet.getLength();
			}

			public void close() throws IOException {
				try {
					request("TEARDOWN", base, "");
				} finally {
					rtp.close();
					socket.close();
				}
			}
		});
	}
}
