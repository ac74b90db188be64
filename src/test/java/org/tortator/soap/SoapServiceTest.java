/*
 * Exercises SoapService.call against the SOAP server of a sync peer booted inside this JVM, with
 * an Echo object registered under URN. call pushes arguments onto a Stack in reverse, and find
 * reads the reply body with XPath, binding ns1 to URN, where results sit under
 * ns1:<method>Response. Other tests write raw requests to the server's socket, or answer from a
 * ServerSocket of their own, to check how bad requests and bad answers are handled, and one
 * restarts the server. All tests share the one server, so several end with a join call to show it
 * still answers.
 */
package org.tortator.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.FutureTask;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import org.tortator.core.content.ContentElement;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.XDocument;
import org.tortator.core.dom.XNode;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;
import org.tortator.mime.BodyPart;
import org.tortator.mime.Multipart;
import org.tortator.soap.server.ISimpleSoapServer;

/**
 * SoapService.call to the sync peer's SOAP server on loopback, reaching an object registered there.
 */
public class SoapServiceTest {
	static final String URN = "urn:test:Echo";
	static URL url;

	/**
	 * Methods reached over SOAP by name; the tests show a String or Vector result returned as
	 * param1 and an Element result returned under return.
	 */
	public static class Echo {
		public String join(String a, Vector v, String b) {
			return a + v + b;
		}

		public Vector reverse(Vector v) {
			Vector r = new Vector(v);
			java.util.Collections.reverse(r);
			return r;
		}

		public Element wrap(String s) {
			Element e = new XDocument().createElement("wrapped");
			e.setAttribute("text", s);
			return e;
		}

		/**
		 * Attachments arrive as InputStreams in the Vector, read here in order and joined with
		 * "|".
		 */
		public String read(Vector files) throws Exception {
			String s = "";
			for (int i = 0; i < files.size(); i++)
				s += new String(((InputStream) files.elementAt(i)).readAllBytes()) + "|";
			return s;
		}

		/**
		 * Builds stash content for each name; the caller receives these as attachments.
		 */
		public Vector files(Vector names) throws Exception {
			Vector v = new Vector();
			for (int i = 0; i < names.size(); i++)
				v.addElement(content("stash:/out/" + names.elementAt(i), "of " + names.elementAt(i)));
			return v;
		}

		/**
		 * Always throws, so the server's fault answer can be checked.
		 */
		public String fail(String s) {
			throw new IllegalStateException("refused " + s);
		}
	}

	@BeforeClass
	public static void boot() throws Exception {
		// Echo is registered with the server that ServiceLocator finds once the peer has booted.
		url = SyncPeer.boot();
		((ISimpleSoapServer) ServiceLocator.findImplementor(ISimpleSoapServer.INTERFACE)).registerService(URN, new Echo());
	}

	static ContentElement content(String url, String text) throws Exception {
		return Stash.getFactory().createContentElement(new URL(url), text.getBytes());
	}

	/**
	 * Calls as the callers do: the stack holds the arguments last first.
	 */
	static XNode call(String method, Object... args) throws Exception {
		Stack params = new Stack();
		// Pushing from the last argument to the first leaves the first argument on top.
		for (int i = args.length - 1; i >= 0; i--)
			params.push(args[i]);
		return new SoapService().call(URN, method, params, url);
	}

	static String find(XNode body, String path) {
		XPathContext xc = new XPathContext();
		xc.definePrefix("ns1", URN);
		return XPath.findString(xc, body, path);
	}

	@Test(timeout = 20000)
	public void argumentsReachTheMethodAndResultsComeBack() throws Exception {
		XNode body = call("join", "a", new Vector(Arrays.asList("x", "y")), "b");
		// join gives "a" + "[x, y]" + "b", using the Vector's toString.
		assertEquals("a[x, y]b", find(body, "ns1:joinResponse/param1"));

		body = call("reverse", new Vector(Arrays.asList("1", "2", "3")));
		// Reversing 1, 2, 3 puts 3 first and 1 third.
		assertEquals("3", find(body, "ns1:reverseResponse/param1/item[1]"));
		assertEquals("1", find(body, "ns1:reverseResponse/param1/item[3]"));

		body = call("wrap", "w");
		assertEquals("w", find(body, "ns1:wrapResponse/return/wrapped/@text"));
	}

	@Test(timeout = 20000)
	public void filesTravelAsAttachments() throws Exception {
		Vector files = new Vector(Arrays.asList(content("stash:/in/a.txt", "alpha"), content("stash:/in/b.txt", "beta")));
		// read joins both bodies in order, giving "alpha|beta|".
		assertEquals("alpha|beta|", find(call("read", files), "ns1:readResponse/param1"));

		Stack params = new Stack();
		params.push(new Vector(Arrays.asList("x", "y")));
		Vector received = new Vector();
		// This overload collects the reply's attachments as BodyParts in order, so names x and y
		// give "of x" then "of y".
		new SoapService().call(URN, "files", params, url, received);
		assertEquals(2, received.size());
		assertEquals("of y", new String(((BodyPart) received.elementAt(1)).getBody().readAllBytes()));
	}

	@Test(timeout = 20000)
	public void aFailingMethodIsAnsweredAndTheServerGoesOn() throws Exception {
		XNode body = call("fail", "it");
		// The thrown exception's message comes back inside a Fault element in the response.
		assertTrue(find(body, "ns1:failResponse/Fault"), find(body, "ns1:failResponse/Fault").contains("refused it"));
		// An unknown method is also answered with a Fault, one that names NoSuchMethodException.
		body = call("nosuchmethod", "it");
		assertTrue(find(body, "ns1:nosuchmethodResponse/Fault").contains("NoSuchMethodException"));
		assertEquals("a[]b", find(call("join", "a", new Vector(), "b"), "ns1:joinResponse/param1"));
	}

	@Test(timeout = 20000)
	public void aRequestNamingNoMethodIsLeftUnansweredAndTheServerGoesOn() throws Exception {
		String env = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body/></e:Envelope>";
		// Two requests: an empty one, and a well-formed envelope whose Body names no method.
		for (String request : new String[] { "", Multipart.HTTP_SOAP_HEADER + "\r\nContent-Type: text/xml\r\nContent-Length: " + env.length() + "\r\n\r\n" + env })
			try (Socket s = new Socket(url.getHost(), url.getPort())) {
				s.getOutputStream().write(request.getBytes());
				// shutdownOutput ends the request; read returning -1 means the server closed
				// without writing anything.
				s.shutdownOutput();
				assertEquals(-1, s.getInputStream().read());
			}
		assertEquals("a[]b", find(call("join", "a", new Vector(), "b"), "ns1:joinResponse/param1"));
	}

	@Test(timeout = 20000)
	public void anIndentedRequestIsAnswered() throws Exception {
		// Whitespace text between the parameters must not count as extra arguments; join still has
		// to answer a[x]b.
		String env = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/1999/XMLSchema-instance\"><e:Body>"
			+ "<join xmlns=\"" + URN + "\">\n <p1 xsi:type=\"xsd:string\">a</p1>\n <p2 xsi:type=\"xsv:Vector\">\n  <item xsi:type=\"xsd:string\">x</item>\n </p2>\n <p3 xsi:type=\"xsd:string\">b</p3>\n</join></e:Body></e:Envelope>";
		try (Socket s = new Socket(url.getHost(), url.getPort())) {
			s.getOutputStream().write((Multipart.HTTP_SOAP_HEADER + "\r\nContent-Type: text/xml\r\nContent-Length: " + env.length() + "\r\n\r\n" + env).getBytes());
			assertTrue(new String(s.getInputStream().readAllBytes()).contains(">a[x]b<"));
		}
	}

	/**
	 * A peer that answers 500 and waits for the caller to close the connection.
	 */
	@Test(timeout = 20000)
	public void anUnreadableAnswerFailsTheCallAndTheConnectionIsClosed() throws Exception {
		// Port 0 gets a free port for this fake peer.
		try (ServerSocket peer = new ServerSocket(0)) {
			FutureTask<Integer> closed = new FutureTask<>(() -> {
				try (Socket s = peer.accept()) {
					s.getOutputStream().write("HTTP/1.0 500 Refused\r\n\r\n".getBytes());
					while (s.getInputStream().read() != -1);
					return 0;
				}
			});
			new Thread(closed).start();
			try {
				new SoapService().call(URN, "join", new Stack(), new URL("http://127.0.0.1:" + peer.getLocalPort() + "/soap/servlet/rpcrouter"));
				fail();
			} catch (SoapServiceException e) {
				// The failure message must carry the status line's text.
				assertTrue(e.getMessage(), e.getMessage().contains("500 Refused"));
			}
			closed.get();
		}
	}

	@Test(timeout = 20000, expected = SoapServiceException.class)
	public void aURLWithoutPortGoesToTheDefaultPort() throws Exception {
		new SoapService().call(URN, "join", new Stack(), new URL("http://127.0.0.1/soap/servlet/rpcrouter")); // nothing listens on 80
	}

	@Test(timeout = 20000)
	public void theServerListensAgainAfterShutdown() throws Exception {
		ISimpleSoapServer server = (ISimpleSoapServer) ServiceLocator.findImplementor(ISimpleSoapServer.INTERFACE);
		server.shutdown();
		assertTrue(!server.isRunning());
		// Tries listen up to 21 times, 100 ms apart, and rethrows the BindException on the last
		// attempt.
		for (int tries = 0;; tries++) {
			try {
				server.listen(url.getPort());
				break;
			} catch (java.net.BindException e) {
				if (tries == 20)
					throw e;
				Thread.sleep(100); // the closed socket is released once its accepting thread wakes
			}
		}
		assertEquals("a[]b", find(call("join", "a", new Vector(), "b"), "ns1:joinResponse/param1"));
	}
}
