package org.tortator.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.valvomex.protocol.ssl.SslCtx;
import com.valvomex.protocol.ssl.SslTest;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.xhtml.Dialog;
import org.tortator.display.dom.xhtml.DialogTest;

/**
 * The browser of WebTest opens https: pages of SslTest's s_server, whose CA is trusted as an
 * installed certificate is.
 */
public class HttpsTest {
	@BeforeClass
	public static void boot() throws Exception {
		SslTest.startServer();
		SslCtx.getDefaultContext().addCertificateFile(new File(SslTest.dir, "ca.pem").getPath());
		WebTest.boot();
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
		for (String answer : new String[] { "no", "yes" }) {
			FutureTask<Void> load = new FutureTask<Void>(() -> {
				WebTest.go("https://127.0.0.1:" + SslTest.port + "/");
				return null;
			});
			new Thread(load).start();
			Dialog d = DialogTest.press(answer);
			assertEquals("localhost", XPath.findString(d.getDocument(), "//xhtml:li[2]"));
			load.get(20, TimeUnit.SECONDS);
			if (answer.equals("no"))
				assertNull(WebTest.frame().getDocument());
		}
		assertTrue(WebTest.text(), WebTest.text().contains("s_server -www"));
		WebTest.click(WebTest.web, "buttons?cmd=reload");
		assertTrue(WebTest.text(), WebTest.text().contains("s_server -www"));
	}
}
