/*
 * Tests the e-mail application inside the engine DeviceTest boots. A gateway package is installed
 * and the SOAP server listens on a free port, and the address of that server is what the settings
 * point at. settings, send and inbox fill fields through type and press buttons through
 * DeviceTest.click. note runs a click on its own thread, so it can read the dialog the click opens
 * and then close it. Saved settings persist across tests, so each test sets the user and gateway
 * address before it sends or reads.
 */
package org.tortator.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.tortator.shell.DeviceTest.app;
import static org.tortator.shell.DeviceTest.click;
import static org.tortator.shell.DeviceTest.shown;

import java.awt.EventQueue;
import java.awt.Window;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.FutureTask;

import org.junit.BeforeClass;
import org.junit.Test;

import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.core.packages.PackageManager;
import org.tortator.core.packages.XoePackage;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.DOMUtils;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.display.dom.xhtml.Dialog;
import org.tortator.display.dom.xhtml.Input;
import org.tortator.display.dom.xhtml.TextArea;
import org.tortator.servlet.XoeServlet;
import org.tortator.soap.server.ISimpleSoapServer;

/**
 * The e-mail application in the device UI, against the mail gateway stand-in.
 */
public class EmailTest {
	/**
	 * The e-mail application's running servlet, found in boot and opened once through the shell.
	 */
	static XoeServlet mail;
	/**
	 * Address of the local SOAP router that the gateway package answers on.
	 */
	static URL gateway;

	@BeforeClass
	public static void boot() throws Exception {
		// The engine, shell and pages package come from DeviceTest, and the gateway installs on
		// top of them.
		DeviceTest.boot();
		gateway = gateways();
		mail = app("org.tortator.email.Main");
		click(DeviceTest.shell, DeviceTest.entry("email"));
	}

	/**
	 * Installs the gateway stand-ins and starts the SOAP server on a free port.
	 */
	static URL gateways() throws Exception {
		PackageManager.install(new XoePackage(EmailTest.class.getResource("/gateway/package.xml")));
		// The router URL uses whatever port listen chose, so settings can point the app at it.
		return new URL("http://localhost:" + listen() + "/soap/servlet/rpcrouter");
	}

	/**
	 * Binds port 0 to learn a free port, frees it, then has the SOAP server implementor listen
	 * there.
	 */
	static int listen() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		((ISimpleSoapServer) ServiceLocator.findImplementor(ISimpleSoapServer.INTERFACE)).listen(port);
		return port;
	}

	static void type(XoeServlet app, String id, String text) throws Exception {
		// Single-line fields are Input elements; any other id is taken as a TextArea, as MESSAGE
		// is. The text is set on the event thread.
		Object field = shown(app).getElementById(id);
		EventQueue.invokeAndWait(() -> {
			if (field instanceof Input)
				((Input) field).setText(text);
			else
				((TextArea) field).setText(text);
		});
	}

	/**
	 * What the note that the click brings up says; it is then closed, again until the click
	 * returns, since a close before the note waits for its answer goes unheard.
	 */
	static String note(XoeServlet app, String payload) throws Exception {
		// The click runs on a separate thread because it does not return while the dialog waits
		// for its answer.
		FutureTask<Void> task = new FutureTask<Void>(() -> {
			click(app, payload);
			return null;
		});
		new Thread(task).start();
		// Checks every window up to 200 times, sleeping 50 ms in the loop update, about 10
		// seconds, for a showing Dialog.
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing()) {
					// The text is read before the dialog is hidden.
					String text = DOMUtils.getTextContent(((Dialog) w).getDocument().getDocumentElement());
					while (!task.isDone()) {
						EventQueue.invokeAndWait(() -> w.setVisible(false));
						Thread.sleep(100);
					}
					// get rethrows, wrapped in ExecutionException, anything the click threw.
					task.get();
					return text;
				}
		throw new AssertionError("no note after " + payload);
	}

	static void settings(String user, String soapURL) throws Exception {
		// The password is always "pw-" plus the user name, which the restart test checks.
		click(mail, "SETTINGS");
		type(mail, "username", user);
		type(mail, "password", "pw-" + user);
		type(mail, "SoapURL", soapURL);
		click(mail, "SAVE");
	}

	static String send(String to, String subject, String message) throws Exception {
		click(mail, "COMPOSE");
		type(mail, "TO", to);
		type(mail, "SUBJECT", subject);
		type(mail, "MESSAGE", message);
		return note(mail, "SEND");
	}

	@Test(timeout = 60000)
	public void savedSettingsAreShownAfterARestart() throws Exception {
		settings("dora", "http://localhost:1/soap/servlet/rpcrouter");
		// A fresh Main, initialised from the same config, must read what SAVE stored rather than
		// share the running app's fields.
		XoeServlet restarted = new org.tortator.email.Main();
		restarted.init(DOMlet.create(DeviceTest.url("org.tortator.email.Main", "xoe-config.xml")));
		// Builds the view before the first click reads it.
		restarted.getViewableDocument();
		click(restarted, "SETTINGS");
		XDocument page = shown(restarted);
		assertEquals("dora", ((Input) page.getElementById("username")).getText());
		assertEquals("pw-dora", ((Input) page.getElementById("password")).getText());
		assertEquals("http://localhost:1/soap/servlet/rpcrouter", ((Input) page.getElementById("SoapURL")).getText());
	}

	@Test(timeout = 60000)
	public void messagesFromTwoSendersArriveInTheInbox() throws Exception {
		settings("ann", gateway.toString());
		// The confirmation note names the recipient.
		assertTrue(send("bob@localhost", "Lunch", "At noon?").contains("Message sent to bob@localhost"));
		settings("carl", gateway.toString());
		send("bob@localhost", "Slides", "Here they are");
		// Switching the user to bob makes the inbox fetch bob's mail.
		settings("bob", gateway.toString());
		String text = inbox();
		assertTrue(text, text.contains("ann@localhost: Lunch") && text.contains("At noon?"));
		assertTrue(text, text.contains("carl@localhost: Slides") && text.contains("Here they are"));
		click(mail, "BACK");
		// BACK returns to a page with a FROM element.
		assertNotNull(shown(mail).getElementById("FROM"));

		settings("ann", gateway.toString());
		send("bob@localhost", "Re: Slides", "Thanks");
		settings("bob", gateway.toString());
		text = inbox();
		assertTrue(text, text.contains("ann@localhost: Re: Slides"));
		// "Lunch" found once means the second fetch did not list ann's first message again.
		assertEquals(text, text.indexOf("Lunch"), text.lastIndexOf("Lunch"));
	}

	static String inbox() throws Exception {
		click(mail, "INBOX");
		XDocument inbox = (XDocument) ((DocumentViewer) shown(mail).getElementById("messages")).getDocument();
		return DOMUtils.getTextContent(inbox.getDocumentElement());
	}

	@Test(timeout = 60000)
	public void aSendWithTheGatewayStoppedFails() throws Exception {
		int port;
		// A port freed at once has no listener, so the gateway address points at nothing and
		// sending must fail.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		settings("ann", "http://localhost:" + port + "/soap/servlet/rpcrouter");
		assertTrue(send("bob@localhost", "Lost", "-").contains("Email Failed!"));
	}
}
