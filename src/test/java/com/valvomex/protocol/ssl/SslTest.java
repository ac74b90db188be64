/*
 * Tests make a throwaway CA and a server certificate with the openssl command line in a temporary
 * folder, start openssl s_server on a free port, and connect to it through SslCtx and SslIO.
 * startServer fills dir, caDir and port, which every test reads, and stopServer ends the server
 * and deletes both folders. The certs folder holds only the CA under its hashed name, so a context
 * pointed at it can verify the server, while one pointed at a folder that does not exist cannot.
 * One test runs SslIO.main in a separate JVM inside its own user and network namespace, where it
 * may bind port 443.
 */
package com.valvomex.protocol.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SSL connections over the sslio library to an openssl s_server started here, with a CA and a
 * server certificate made for the run.
 */
public class SslTest {
	public static File dir;
	static File caDir;
	public static int port;
	static Process server;

	/**
	 * Runs a command in dir with stderr merged into stdout. It fails the test, with the output as
	 * the message, on any exit status other than 0.
	 */
	static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child is never blocked writing to a
		// pipe that nobody drains.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	/**
	 * The server's certificate is made for www.example and localhost, its CA is ca.pem in dir.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		dir = Files.createTempDirectory("ssl").toFile();
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem",
			"-subj", "/CN=Test CA", "-days", "2");
		// -CA and -CAkey make Test CA the issuer rather than self-signing. The subjectAltName
		// lists localhost, so a connection to "localhost" matches the certificate's names.
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "server.key", "-out", "server.pem",
			"-subj", "/CN=www.example", "-CA", "ca.pem", "-CAkey", "ca.key", "-addext", "subjectAltName=DNS:www.example,DNS:localhost",
			"-days", "2");
		// certs gets a copy of the CA only; openssl rehash then adds the hash-named link that a
		// certificate-folder lookup searches for.
		caDir = new File(dir, "certs");
		caDir.mkdir();
		Files.copy(new File(dir, "ca.pem").toPath(), new File(caDir, "ca.pem").toPath());
		run("openssl", "rehash", "certs");
		// Port 0 lets the system pick a free port; the socket is closed straight away so that
		// s_server can bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File log = new File(dir, "server.log");
		server = new ProcessBuilder("openssl", "s_server", "-www", "-accept", "" + port, "-cert", "server.pem",
			"-key", "server.key").directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		// s_server writes ACCEPT to its log once it is listening. The log is polled every 100 ms,
		// and the test fails after 100 tries (about 10 seconds) or as soon as the process has
		// died.
		for (int i = 0; !new String(Files.readAllBytes(log.toPath())).contains("ACCEPT"); i++) {
			assertTrue("s_server started", i < 100 && server.isAlive());
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		// Waiting for the process to end comes before its working files are deleted.
		server.waitFor();
		// caDir is emptied and removed first because it lies inside dir, and a folder that still
		// has entries cannot be deleted.
		for (File d : new File[] { caDir, dir }) {
			for (File f : d.listFiles())
				f.delete();
			d.delete();
		}
	}

	static SslCtx context(File certs) {
		SslCtx ctx = new SslCtx();
		ctx.setCertificateDirectory(certs.getPath());
		return ctx;
	}

	/**
	 * SslIO.main against an s_server on port 443 of a private network namespace.
	 */
	@Test
	public void mainPrintsTheServersAnswer() throws Exception {
		// In the namespace, loopback is brought up and s_server is started in the background. The
		// loop waits while the server is alive until 443.log shows ACCEPT. The java binary, class
		// path and library path arrive as $0, $1 and $2, and SslIO is run against localhost with
		// the certs folder, resolved against dir, before the server is killed.
		String out = run("unshare", "-rn", "sh", "-c", "ip link set lo up; openssl s_server -www -accept 443 -cert server.pem"
			+ " -key server.key >443.log 2>&1 & while kill -0 $! && ! grep -qs ACCEPT 443.log; do sleep 0.1; done;"
			+ " \"$0\" -cp \"$1\" -Djava.library.path=\"$2\" com.valvomex.protocol.ssl.SslIO localhost certs; kill $!",
			System.getProperty("java.home") + "/bin/java", System.getProperty("java.class.path"), System.getProperty("java.library.path"));
		// The answer is the page that s_server -www sends back, starting with its HTTP status
		// line.
		assertTrue(out, out.startsWith("HTTP/1.0 200 ok"));
		assertTrue(out, out.contains("s_server -www"));
	}

	@Test
	public void withoutTheCaTheCertificateIsRefusedUnlessAVerifierAcceptsIt() throws Exception {
		// The folder "none" is never created, so no issuer can be found.
		SslCtx ctx = context(new File(dir, "none"));
		try {
			new SslIO(ctx).connect("localhost", port);
			fail("accepted");
		} catch (BadCertificateException e) {
			// The message is the verification reason, followed by the certificate's text.
			assertTrue(e.getMessage(), e.getMessage().startsWith("unable to get local issuer certificate\n{ X509Certificate"));
			assertEquals("/CN=www.example", e.getCertificate().getSubjectName());
		}

		Vector calls = new Vector();
		// The verifier records appData, the peer's address and port, the subject of the chain
		// entry at index, state and reason. Its return value lets connect go on despite the failed
		// check.
		ICertificateVerifier verifier = (appData, addr, p, chain, index, state, code, reason) ->
			calls.add(appData + " " + addr.getHostAddress() + ":" + p + " " + chain.item(index).getSubjectName() + " " + state + " " + reason);
		ctx.setCertificateVerifier(verifier, "app");
		SslIO io = new SslIO(ctx);
		io.connect("localhost", port);
		io.close();
		String addr = InetAddress.getByName("localhost").getHostAddress();
		// Only the first call is checked: state false, with the same reason that the plain context
		// failed with.
		assertEquals("app " + addr + ":" + port + " /CN=www.example false unable to get local issuer certificate", calls.get(0));

		ctx.removeCertificateVerifier(verifier);
		assertNull(ctx.getCertificateVerifier());
	}

	@Test
	public void theServersCertificateIsPrintedFieldByField() throws Exception {
		// caDir holds the issuing CA, so verification passes without a verifier.
		SslIO io = new SslIO(context(caDir));
		io.connect("localhost", port);
		X509Certificate cert = io.getPeerCertificate();
		io.close();
		String text = cert.toString();
		// openssl prints lines such as serial=..., notBefore=... and notAfter=...; the substrings
		// drop those prefixes, which are 7, 10 and 9 characters long.
		String[] fields = run("openssl", "x509", "-in", "server.pem", "-noout", "-serial", "-startdate", "-enddate").split("\n");
		for (String s : new String[] { "version='3'", "serialNumber='" + fields[0].substring(7) + "'",
				"notBefore='" + fields[1].substring(10) + "'", "notAfter='" + fields[2].substring(9) + "'",
				"subjectName='/CN=www.example'", "issuerName='/CN=Test CA'", "publicKeyAlgo='rsaEncryption'",
				"publicKey= Public-Key: (2048 bit)\nModulus:", "Short Name: subjectAltName\nLong Name: X509v3 Subject Alternative Name\nDNS:www.example, DNS:localhost\n",
				"signatureAlgorithm='sha256WithRSAEncryption'" })
			assertTrue(s + " in " + text, text.contains(s));

		// The certificate read straight from the PEM file must print exactly as the one received
		// in the handshake does.
		X509Certificate read = new X509Certificate(Files.readAllBytes(new File(dir, "server.pem").toPath()));
		assertTrue(text.contains("Extension 0 (critical=" + read.getExtension(0).isCritical() + "):\nShort Name: " + read.getExtension(0).getShortName()));
		assertEquals(text, read.toString());
	}
}
