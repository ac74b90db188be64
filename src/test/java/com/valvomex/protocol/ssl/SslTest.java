package com.valvomex.protocol.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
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
	static File dir;
	static File caDir;
	static int port;
	static Process server;

	static String run(String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		return out;
	}

	@BeforeClass
	public static void startServer() throws Exception {
		dir = Files.createTempDirectory("ssl").toFile();
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "ca.key", "-out", "ca.pem",
			"-subj", "/CN=Test CA", "-days", "2");
		run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "server.key", "-out", "server.pem",
			"-subj", "/CN=localhost", "-CA", "ca.pem", "-CAkey", "ca.key", "-addext", "subjectAltName=DNS:localhost",
			"-days", "2");
		caDir = new File(dir, "certs");
		caDir.mkdir();
		Files.copy(new File(dir, "ca.pem").toPath(), new File(caDir, "ca.pem").toPath());
		run("openssl", "rehash", "certs");
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File log = new File(dir, "server.log");
		server = new ProcessBuilder("openssl", "s_server", "-www", "-accept", "" + port, "-cert", "server.pem",
			"-key", "server.key").directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		for (int i = 0; !new String(Files.readAllBytes(log.toPath())).contains("ACCEPT"); i++) {
			assertTrue("s_server started", i < 100 && server.isAlive());
			Thread.sleep(100);
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.destroy();
		server.waitFor();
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

	@Test
	public void mainPrintsTheServersAnswer() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			SslIO.main(new String[] { "localhost:" + port, caDir.getPath() });
		} finally {
			System.setErr(err);
		}
		assertTrue(out.toString(), out.toString().startsWith("HTTP/1.0 200 ok"));
		assertTrue(out.toString(), out.toString().contains("s_server -www"));
	}

	@Test
	public void withoutTheCaTheCertificateIsRefusedUnlessAVerifierAcceptsIt() throws Exception {
		SslCtx ctx = context(new File(dir, "none"));
		try {
			new SslIO(ctx).connect("localhost", port);
			fail("accepted");
		} catch (BadCertificateException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("unable to get local issuer certificate\n{ X509Certificate"));
			assertEquals("/CN=localhost", e.getCertificate().getSubjectName());
		}

		Vector calls = new Vector();
		ICertificateVerifier verifier = (appData, addr, p, chain, index, state, code, reason) ->
			calls.add(appData + " " + addr.getHostAddress() + ":" + p + " " + chain.item(index).getSubjectName() + " " + state + " " + reason);
		ctx.setCertificateVerifier(verifier, "app");
		SslIO io = new SslIO(ctx);
		io.connect("localhost", port);
		io.close();
		String addr = InetAddress.getByName("localhost").getHostAddress();
		assertEquals("app " + addr + ":" + port + " /CN=localhost false unable to get local issuer certificate", calls.get(0));

		ctx.removeCertificateVerifier(verifier);
		assertNull(ctx.getCertificateVerifier());
	}

	@Test
	public void theServersCertificateIsPrintedFieldByField() throws Exception {
		SslIO io = new SslIO(context(caDir));
		io.connect("localhost", port);
		X509Certificate cert = io.getPeerCertificate();
		io.close();
		String text = cert.toString();
		String[] fields = run("openssl", "x509", "-in", "server.pem", "-noout", "-serial", "-startdate", "-enddate").split("\n");
		for (String s : new String[] { "version='3'", "serialNumber='" + fields[0].substring(7) + "'",
				"notBefore='" + fields[1].substring(10) + "'", "notAfter='" + fields[2].substring(9) + "'",
				"subjectName='/CN=localhost'", "issuerName='/CN=Test CA'", "publicKeyAlgo='rsaEncryption'",
				"publicKey= Public-Key: (2048 bit)\nModulus:", "Short Name: subjectAltName\nLong Name: X509v3 Subject Alternative Name\nDNS:localhost\n",
				"signatureAlgorithm='sha256WithRSAEncryption'" })
			assertTrue(s + " in " + text, text.contains(s));

		X509Certificate read = new X509Certificate(Files.readAllBytes(new File(dir, "server.pem").toPath()));
		assertEquals(text, read.toString());
	}
}
