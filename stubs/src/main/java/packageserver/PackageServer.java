package packageserver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.tortator.core.dom.DOMlet;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;
import org.tortator.soap.SoapDocument;
import org.tortator.soap.SoapMessage;

/**
 * Stands in for the package server: a SOAP service on loopback whose urn:xoe:PackageServer
 * query(xpath) answers with the descriptions (package.xml) of the .xoe archives in a folder that
 * the XPath selects, each with archive="URL" where an HTTP GET gives the archive:
 *
 * <pre>
 * java -cp "target/classes:target/lib/*" packageserver.PackageServer FOLDER PORT [SECONDS]
 * </pre>
 *
 * SECONDS is how long an answer may be kept (its expiresIn; 180 when not given).
 */
public class PackageServer extends Thread {
	private final File folder;
	private final ServerSocket socket;
	public int expiresIn;

	public PackageServer(File folder, int port, int expiresIn) throws IOException {
		this.folder = folder;
		this.expiresIn = expiresIn;
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		setDaemon(true);
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void close() throws IOException {
		socket.close();
	}

	public void run() {
		while (!socket.isClosed()) {
			try (Socket s = socket.accept()) {
				answer(s);
			} catch (Exception e) {
				if (!socket.isClosed())
					e.printStackTrace();
			}
		}
	}

	private void answer(Socket s) throws Exception {
		InputStream in = new BufferedInputStream(s.getInputStream());
		OutputStream out = s.getOutputStream();
		in.mark(8192);
		String line = readLine(in);
		if (line.startsWith("GET ")) {
			while (readLine(in).length() > 0)
				;
			File f = new File(folder, new File(line.split(" ")[1]).getName());
			if (!f.getName().endsWith(".xoe") || !f.isFile()) {
				out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes());
				return;
			}
			byte[] b = Files.readAllBytes(f.toPath());
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/x-xoe\r\nContent-Length: " + b.length + "\r\n\r\n").getBytes());
			out.write(b);
			return;
		}
		in.reset();
		XPathContext soap = new XPathContext();
		soap.definePrefix("SOAP-ENV", "http://schemas.xmlsoap.org/soap/envelope/");
		String query = XPath.findString(soap, new SoapMessage(in).getMultipart().toDOMlet(), "SOAP-ENV:Envelope/SOAP-ENV:Body/*/*[1]");
		SoapDocument reply = new SoapDocument();
		Node method = reply.addMethodElement("urn:xoe:PackageServer", "searchResponse", "http://xml.apache.org/xml-soap/literalxml", "ns1");
		Node response = add(reply, add(reply, method, "return"), "packageQueryResponse");
		add(reply, response, "expiresIn").appendChild(reply.createTextNode("" + expiresIn));
		Node match = add(reply, response, "Match");
		File[] files = folder.listFiles((d, name) -> name.endsWith(".xoe"));
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			Document d;
			try (ZipFile zip = new ZipFile(files[i])) {
				d = DOMlet.create(zip.getInputStream(zip.getEntry("package.xml")), files[i].getName());
			}
			if (XPath.findFirstNode(d, query) != null) {
				Element p = (Element) match.appendChild(reply.importNode(d.getDocumentElement(), true));
				p.setAttribute("archive", "http://" + s.getLocalAddress().getHostAddress() + ":" + getPort() + "/" + files[i].getName());
			}
		}
		out.write(reply.toString().getBytes("UTF-8"));
	}

	private static Node add(Document doc, Node parent, String name) {
		return parent.appendChild(doc.createElementNS(null, name));
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuffer b = new StringBuffer();
		for (int c; (c = in.read()) >= 0 && c != '\n';)
			if (c != '\r')
				b.append((char) c);
		return b.toString();
	}

	public static void main(String[] args) throws IOException {
		new PackageServer(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 180).run();
	}
}
