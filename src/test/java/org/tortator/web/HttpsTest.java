/*
 * Checks WebTest's browser against SslTest's local TLS server, whose certificate comes from a test
 * CA. boot starts the server and the browser and records whether the first https load yields no
 * document while the CA is unknown. It then installs a package, built in memory by archive, that
 * carries the CA's ca.pem. The tests then check the package's detail page, a truncated archive, a
 * plain https load and the dialog shown when the host does not match the certificate.
 */
package org.tortator.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvomex.protocol.ssl.SslTest;
import org.tortator.core.dom.XDocument;
import org.tortator.core.packages.InstallException;
import org.tortator.core.packages.PackageManager;
import org.tortator.core.packages.XoePackage;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.xhtml.Dialog;
import org.tortator.display.dom.xhtml.DialogTest;
import org.tortator.packagemanager.InstalledPackageDetail;

/**
 * The browser of WebTest opens https: pages of SslTest's s_server, whose CA a package installs.
 */
public class HttpsTest {
	/**
	 * Set once in boot, before the CA package is installed, and checked by the first test.
	 */
	static boolean refusedBeforeTheCa;

	@BeforeClass
	public static void boot() throws Exception {
		SslTest.startServer();
		WebTest.boot();
		WebTest.go("https://localhost:" + SslTest.port + "/");
		refusedBeforeTheCa = WebTest.frame().getDocument() == null;
		PackageManager.install(new XoePackage(new ByteArrayInputStream(archive("testca")), "testca-1.0.xoe"));
	}

	/**
	 * Builds a zip holding package.xml, which declares an empty certificates element in the
	 * x509certificate namespace, and certs/ca.pem.
	 */
	static byte[] archive(String name) throws Exception {
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(archive)) {
			zip.putNextEntry(new ZipEntry("package.xml"));
			zip.write(("<package name='" + name + "' version='1.0'><description>CA</description><certificates xmlns='http://www.tortator.org/installer/x509certificate'/></package>").getBytes());
			zip.putNextEntry(new ZipEntry("certs/ca.pem"));
			zip.write(Files.readAllBytes(new File(SslTest.dir, "ca.pem").toPath()));
		}
		return archive.toByteArray();
	}

	@Test
	public void aPackagesCaCertificateIsTrustedOnceInstalledAndShownAsWhatItProvides() throws Exception {
		assertTrue(refusedBeforeTheCa);
		XDocument details = new InstalledPackageDetail(null, "testca", "1.0").getDocument();
		// What the package provides is shown as the CA certificate's subject.
		assertEquals("/CN=Test CA", XPath.findString(details, "//*[@name='provides']/@value"));
	}

	@Test
	public void anArchiveCutShortInItsCertificateFailsToInstall() throws Exception {
		byte[] a = archive("cutca");
		// ISO-8859-1 maps each byte to one char, so the index is a byte offset; the cut falls 100
		// bytes after the first occurrence of the entry name, which leaves ca.pem incomplete.
		a = Arrays.copyOf(a, new String(a, "ISO-8859-1").indexOf("certs/ca.pem") + 100);
		try {
			PackageManager.install(new XoePackage(new ByteArrayInputStream(a), "cutca-1.0.xoe"));
			fail("installed");
		} catch (InstallException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("cannot install its certificates"));
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		SslTest.stopServer();
	}

	@Test(timeout = 60000)
	public void anHttpsPageOpensInTheBrowser() throws Exception {
		WebTest.go("https://localhost:" + SslTest.port + "/");
		assertTrue(WebTest.text(), WebTest.text().contains("s_server -www"));
	}

	/**
	 * The certificate, made for www.example and localhost, reached as 127.0.0.1.
	 */
	@Test(timeout = 120000)
	public void aCertificateForAnotherHostAsksNoRefusesYesShowsAndIsRemembered() throws Exception {
		// The load runs on its own thread because the dialog blocks it until answered;
		// DialogTest.press gives the answer.
		for (String answer : new String[] { "no", "yes" }) {
			FutureTask<Void> load = new FutureTask<Void>(() -> {
				WebTest.go("https://127.0.0.1:" + SslTest.port + "/");
				return null;
			});
			new Thread(load).start();
			Dialog d = DialogTest.press(answer);
			// The dialog's second list item names localhost among the certificate's hosts.
			assertEquals("localhost", XPath.findString(d.getDocument(), "//xhtml:li[2]"));
			load.get(20, TimeUnit.SECONDS);
			// Answering no leaves the frame without a document.
			if (answer.equals("no"))
				assertNull(WebTest.frame().getDocument());
		}
		assertTrue(WebTest.text(), WebTest.text().contains("s_server -www"));
		// Reloading must show the page again without a new question, since the yes was remembered.
		WebTest.click(WebTest.web, "buttons?cmd=reload");
		assertTrue(WebTest.text(), WebTest.text().contains("s_server -www"));
	}
}
