/*
 * Boots the engine from a copy of conf/bootstrap.xml whose stash lives in a relative "stash"
 * folder, installs the test pages package and starts the shell, then drives applications the way
 * clicks would. To press a link, click first waits out pending "callback " threads, then invokes
 * the "href" callback of the app's outer view, then flushes the AWT event queue. shown then reads
 * the page from that view's second iframe. The engine, the shell field and each application's
 * state persist across test methods, so one test's clicks stay in effect for the next. boot must
 * run before any helper, and EmailTest and PackageManagerTest reuse these helpers.
 */
package org.tortator.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.awt.TextField;
import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import kaffe.awt.AWT;
import org.tortator.core.Engine;
import org.tortator.core.IShell;
import org.tortator.core.content.ContentCache;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.XDocument;
import org.tortator.core.packages.PackageManager;
import org.tortator.core.packages.XoePackage;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.services.SimpleServiceQuery;
import org.tortator.core.util.XMLWriter;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.display.dom.IViewableDocumentBuilder;
import org.tortator.display.dom.xhtml.Input;
import org.tortator.services.IApplication;
import org.tortator.services.IIconResolver;
import org.tortator.servlet.XoeServlet;
import org.tortator.soap.SoapService;

/**
 * The device UI of conf/bootstrap.xml (with a stash of its own), driven as a user's clicks drive
 * it: each page's callback gets what the click gives.
 */
public class DeviceTest {
	/**
	 * Set once in boot to the service implementing IShell; it is held as XoeServlet so click and
	 * shown can drive it like any application.
	 */
	static XoeServlet shell;

	@BeforeClass
	public static void boot() throws Exception {
		// The edited bootstrap goes into a fresh temporary folder, so conf/bootstrap.xml itself is
		// only read.
		File dir = Files.createTempDirectory("device").toFile();
		File bootstrap = new File(dir, "bootstrap.xml");
		// Any self-closing stash element with a double-quoted dir, such as one naming an absolute
		// folder, becomes <stash dir="stash"/>; another form of that element would pass through
		// unchanged.
		Files.write(bootstrap.toPath(), new String(Files.readAllBytes(Paths.get("conf/bootstrap.xml")))
			.replaceAll("<stash dir=\"[^\"]*\"/>", "<stash dir=\"stash\"/>").getBytes());
		// Published before boot, so code that reads xoe.bootstrap finds the edited copy.
		System.setProperty("xoe.bootstrap", bootstrap.getPath());
		Engine.boot(bootstrap);
		// The package described by pages/package.xml next to this class provides the Pages
		// application the tests below open.
		PackageManager.install(new XoePackage(DeviceTest.class.getResource("pages/package.xml")));
		shell = (XoeServlet) ServiceLocator.findImplementor(IShell.INTERFACE);
		((IShell) shell).start();
	}

	/**
	 * Finds the running application whose "config" feature is the URL of its config file, resolved
	 * next to the named class. A name ending in "Pages" uses pages/xoe-config.xml, so
	 * org.tortator.shell.Pages maps to .../org/tortator/shell/pages/xoe-config.xml; any other name
	 * uses xoe-config.xml.
	 */
	public static XoeServlet app(String name) throws Exception {
		SimpleServiceQuery q = new SimpleServiceQuery("application", IApplication.INTERFACE);
		q.addFeature("config", url(name, name.endsWith("Pages") ? "pages/xoe-config.xml" : "xoe-config.xml"));
		return (XoeServlet) ServiceLocator.findService(q);
	}

	static String url(String name, String file) throws Exception {
		// getResource resolves the file relative to the class's package; a missing file gives
		// null, and toString then throws.
		return Class.forName(name).getResource(file).toString();
	}

	public static String entry(String pkg) {
		// Builds the query a grid link uses to open an app by its .lnk entry in the stash,
		// URL-encoded, so "calculator" yields
		// ?application=stash%3A%2Fhome%2Fdefault%2Fapps%2Fcalculator.lnk.
		return "?application=" + URLEncoder.encode("stash:/home/default/apps/" + pkg + ".lnk");
	}

	/**
	 * What a click on a link (or a form's submit) of the app's page gives its view's callback.
	 */
	public static void click(XoeServlet app, String payload) throws Exception {
		// a servlet drops what comes while it still serves what the pen started, on a thread of its own
		settle();
		// The callback belongs to the app's outer viewable document, not to the page shown inside
		// it, and is invoked with that document's root as target.
		XDocument view = app.getViewableDocument();
		view.getCallback("href").invoke(view.getDocumentElement(), payload);
		// invokeAndWait on an empty task returns only after every event queued before it has been
		// dispatched, so the display changes the callback posted are in place before the caller
		// reads them.
		EventQueue.invokeAndWait(() -> {});
	}

	/**
	 * Until what the pen started has been served and shown.
	 */
	public static void settle() throws Exception {
		// Joins each live thread whose name starts with "callback ", waiting up to 5 seconds for
		// each; a thread still running after that is left running and the method goes on.
		for (java.lang.Thread t : java.lang.Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("callback "))
				t.join(5000);
		EventQueue.invokeAndWait(() -> {});
	}

	public static XDocument shown(XoeServlet app) {
		// The page is the document of the view's second iframe (index 1), not the first.
		Node viewer = app.getViewableDocument().getElementsByTagName("iframe").item(1);
		return (XDocument) ((DocumentViewer) viewer).getDocument();
	}

	@Test
	public void theShellShowsEachApplicationWithItsIconAndName() throws Exception {
		// "?application=main" brings up the grid of installed applications.
		click(shell, "?application=main");
		XDocument grid = shown(shell);
		// For each class and label pair, the cell whose link holds an image with that class's icon
		// URL must read as the label.
		for (String[] a : new String[][] { { "org.tortator.calculator.Main", "Calculator" }, { "org.tortator.soap.server.Main", "SOAP server" } })
			assertEquals(a[1], XPath.findString(grid, "//xhtml:td[xhtml:a/xhtml:font/xhtml:img/@src='" + url(a[0], "icon.gif") + "']"));
	}

	@Test
	public void anOpenedApplicationComesFirstAmongTheLastThree() throws Exception {
		// The Pages icon URL is found through its package.xml, with the file name then swapped for
		// icon.gif.
		String calc = url("org.tortator.calculator.Main", "icon.gif"), soap = url("org.tortator.soap.server.Main", "icon.gif"),
			pages = url("org.tortator.shell.Pages", "pages/package.xml").replace("package.xml", "icon.gif");
		// Opened in this order, the calculator comes last, so its view is the program the shell
		// now frames.
		for (String pkg : new String[] { "pages", "simple-soap-server", "calculator" })
			click(shell, entry(pkg));
		XDocument page = shown(shell);
		assertSame(app("org.tortator.calculator.Main").getViewableDocument(), ((DocumentViewer) page.getElementById("program")).getDocument());
		click(shell, "?application=main");
		// Newest first: calculator, then SOAP server, then Pages.
		assertEquals(Arrays.asList(calc, soap, pages), lastIcons());
		// Opening Pages again moves it to the front instead of adding a second icon.
		click(shell, entry("pages"));
		click(shell, "?application=main");
		assertEquals(Arrays.asList(pages, calc, soap), lastIcons());
		// "return" goes back to the framed program page, which now holds Pages, the application
		// opened last.
		click(shell, "?application=return");
		assertSame(page, shown(shell));
		assertSame(app("org.tortator.shell.Pages").getViewableDocument(), ((DocumentViewer) page.getElementById("program")).getDocument());
	}

	@Test
	public void anApplicationOpenedAgainAfterTheGridIsRebuiltIsListedOnceAndAGoneOneShowsTheGrid() throws Exception {
		click(shell, entry("calculator"));
		File apps = Stash.getFile(new URL("stash:/home/default/apps"));
		// The apps folder's modification time is moved back a minute so it differs from before,
		// which by the test's name leads to the grid being rebuilt.
		apps.setLastModified(apps.lastModified() - 60000);
		click(shell, "?application=main");
		click(shell, entry("calculator"));
		click(shell, "?application=main");
		assertEquals(1, Collections.frequency(lastIcons(), url("org.tortator.calculator.Main", "icon.gif")));
		click(shell, entry("calculator"));
		// No "gone" entry exists, so the shell falls back to the grid, whose "programs" element
		// must be present.
		click(shell, entry("gone"));
		assertNotNull(shown(shell).getElementById("programs"));
	}

	static Vector lastIcons() {
		Vector icons = new Vector();
		// Starts at the second child of the "last" element and casts each later sibling to
		// Element, so only icon elements may follow the first child.
		for (Node n = shown(shell).getElementById("last").getFirstChild().getNextSibling(); n != null; n = n.getNextSibling())
			icons.addElement(((Element) n).getAttribute("src"));
		return icons;
	}

	@Test
	public void theApplicationManagerOpensAnEntryIntoTheRunningApplication() throws Exception {
		// The calculator's config fetched as content; the services its type offers build its view
		// and resolve its icon.
		ContentElement entry = ContentCache.fetch(url("org.tortator.calculator.Main", "xoe-config.xml"));
		IViewableDocumentBuilder builder = (IViewableDocumentBuilder) entry.getType().getService(IViewableDocumentBuilder.INTERFACE);
		assertSame(app("org.tortator.calculator.Main").getViewableDocument(), builder.getViewableDocument(entry));
		IIconResolver icons = (IIconResolver) entry.getType().getService(IIconResolver.INTERFACE);
		assertEquals(url("org.tortator.calculator.Main", "icon.gif"), icons.getIconURL(entry).toString());
	}

	@Test
	public void theCalculatorComputes() throws Exception {
		XoeServlet calc = app("org.tortator.calculator.Main");
		click(calc, "");
		// Runs share calculator state, so each continues from the previous display: 42 / 4 = 10.5,
		// then 10.5 - 0.5 = 10, "+ 5 CE" clears the entry to 0, and a following "2 =" gives 10 + 2
		// = 12. "C 5 M+ C MR" recalls 5 from memory.
		String[][] runs = { { "C 1 2 + 3 0 =", "42" }, { "C 7 X 6 =", "42" }, { "/ 4 =", "10.5" }, { "- 0 . 5 =", "10" },
			{ "+ 5 CE", "0" }, { "2 =", "12" }, { "C", "0" }, { "+ 1 =", "1" }, { "C 5 M+ C MR", "5" }, { "C . =", "0" } };
		for (String[] run : runs) {
			for (String key : run[0].split(" "))
				click(calc, "form?key=" + URLEncoder.encode(key));
			// The run's keys serve as the failure message.
			assertEquals(run[0], run[1], XPath.findString(shown(calc), "//*[@name='display']/@value"));
		}
	}

	@Test
	public void backAndForwardGoThroughThePagesShown() throws Exception {
		XoeServlet pages = app("org.tortator.shell.Pages");
		click(pages, "");
		XDocument one = shown(pages);
		click(pages, "two.xhtml");
		XDocument two = shown(pages);
		assertNotSame(one, two);
		// xoe.Back and xoe.Forward move through the Pages app's history of shown documents.
		click(pages, "xoe.Back");
		assertSame(one, shown(pages));
		click(pages, "xoe.Forward");
		assertSame(two, shown(pages));
	}

	@Test
	public void copyAndPasteCarryTheSelectedTextToAnotherField() throws Exception {
		XoeServlet pages = app("org.tortator.shell.Pages");
		click(shell, entry("pages"));
		click(pages, "");
		TextField from = field("from"), to = field("to");
		focus(from);
		// Selection runs on the event thread; the expected pasted text shows the first four
		// characters of "from" read "copy".
		EventQueue.invokeAndWait(() -> from.select(0, 4));
		click(pages, "xoe.Copy");
		focus(to);
		click(pages, "xoe.Paste");
		assertEquals("copy", to.getText());
	}

	public static TextField field(String id) throws Exception {
		return (TextField) ((Input) shown(app("org.tortator.shell.Pages")).getElementById(id)).getVis();
	}

	static void focus(TextField f) throws Exception {
		EventQueue.invokeAndWait(f::requestFocus);
		focused(f);
	}

	/**
	 * Until the text component holds the focus that the edit menu acts on.
	 */
	public static void focused(java.awt.TextComponent f) throws Exception {
		// Polls up to 100 times at 50 ms, about 5 seconds, for the AWT field tracking the last
		// focused text component to become f; the assertion then fails if it never did.
		for (int i = 0; i < 100 && AWT.lastTextComponentTgt != f; i++)
			Thread.sleep(50);
		assertSame(f, AWT.lastTextComponentTgt);
	}

	@Test(timeout = 60000)
	public void theSoapServerAnswersOnTheSavedPortWhileStarted() throws Exception {
		XoeServlet soap = app("org.tortator.soap.server.Main");
		click(shell, entry("simple-soap-server"));
		String first = XMLWriter.getXML(shown(soap));
		assertTrue(first, first.contains("org.tortator.soap.services.sync.XoeSync</xoe:text>"));
		click(soap, "SETTINGS");
		int port;
		// Binding to port 0 gives a free port, which is released at once so the SOAP server can be
		// told to use it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		TextField field = (TextField) ((Input) shown(soap).getElementById("port")).getVis();
		// The field is set on the event thread, and the SAVE payload carries the same port.
		EventQueue.invokeAndWait(() -> field.setText("" + port));
		click(soap, "SAVE?port=" + port);
		URL url = new URL("http://127.0.0.1:" + port + "/soap/servlet/rpcrouter");
		click(soap, "START");
		// A started server answers preSync by listing a.txt as absent on the server.
		assertTrue(preSync(url).contains("<absent-on-server><file url=\"stash:/home/a.txt\"/>"));
		click(soap, "STOP");
		try {
			preSync(url);
			// fail throws AssertionError, an Error rather than an Exception, so it is not
			// swallowed by the catch below.
			fail("answered while stopped");
		} catch (Exception expected) {
		}
		click(soap, "START");
		assertTrue(preSync(url).contains("<absent-on-server><file url=\"stash:/home/a.txt\"/>"));
		click(soap, "STOP");
	}

	static String preSync(URL url) throws Exception {
		// Parameters in call order, kept because Stack extends Vector: password, a user named
		// after the port, a vector with a fixed past time string, a vector with the current time
		// and a vector of stash file URLs.
		Stack params = new Stack();
		params.push("pw");
		params.push("ann" + url.getPort());
		params.push(new Vector(Arrays.asList("Mon Jan 01 00:00:01 PDT 1900")));
		params.push(new Vector(Arrays.asList(new Date().toString())));
		params.push(new Vector(Arrays.asList("stash:/home/a.txt")));
		// Calls preSync on urn:sync:XoeSync at the given URL with literal XML encoding and returns
		// the reply as XML text.
		return XMLWriter.getXML(new SoapService().call("urn:sync:XoeSync", "preSync", params, url, "http://xml.apache.org/xml-soap/literalxml"));
	}
}
