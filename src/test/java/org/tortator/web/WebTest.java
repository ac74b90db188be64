/*
 * Boots the engine from a copy of conf/bootstrap.xml whose stash points into a temporary folder,
 * starts a local HTTP server on a free loopback port, and opens the web browser application
 * through the shell before any test runs. Tests drive the browser by invoking the "href" callback
 * of a viewable document with command payloads, then call settle so the AWT event queue catches up
 * before they read the page in the "page" frame. The static requests list logs every request the
 * local servers receive, and tests inspect it by index or by its last element. All tests share one
 * browser, stash and bookmarks file, so history, cookies and saved bookmarks carry over between
 * them.
 */
package org.tortator.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.tortator.core.Engine;
import org.tortator.core.IShell;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.core.dom.XNode;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.services.SimpleServiceQuery;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.display.dom.xhtml.Input;
import org.tortator.services.IApplication;
import org.tortator.servlet.XoeServlet;

/**
 * The browser of conf/bootstrap.xml (with a stash of its own) against a server started here,
 * driven as a user's clicks drive it.
 */
public class WebTest {
	/**
	 * Each request a server here receives, as "METHOD uri body cookie=value". It is a Vector
	 * because the server's pooled threads add to it while test threads read it.
	 */
	static final Vector<String> requests = new Vector<String>();
	/**
	 * The stash folder inside the temporary directory, next to the copied bootstrap.xml; write and
	 * bookmarks resolve their relative paths against it.
	 */
	static File stash;
	static String site;
	static XoeServlet web;

	@BeforeClass
	public static void boot() throws Exception {
		// Port 0 lets the system choose a free port, which is read back from the server's bound
		// address.
		site = "http://127.0.0.1:" + serve(WebTest::answer).getAddress().getPort() + "/";
		File dir = Files.createTempDirectory("web").toFile();
		stash = new File(dir, "stash");
		// The bookmarks file must exist before the engine boots, so the home page lists category
		// Local with two links plus an empty category.
		write("home/default/data/tvt-web/default.bookmarks", "<bookmarks><lastcategory>Local</lastcategory><category name='Local'>"
			+ "<link url='" + site + "links.html'>Links</link><link url='" + site + "form.html'>Forms</link></category>"
			+ "<category name='Empty'/></bookmarks>");
		File bootstrap = new File(dir, "bootstrap.xml");
		// Only the dir attribute of a self-closing stash element is rewritten, so the rest of the
		// real bootstrap configuration is kept.
		Files.write(bootstrap.toPath(), new String(Files.readAllBytes(Paths.get("conf/bootstrap.xml")))
			.replaceAll("<stash dir=\"[^\"]*\"/>", "<stash dir=\"stash\"/>").getBytes());
		// Set before Engine.boot, so the property already names the copy while the engine starts.
		System.setProperty("xoe.bootstrap", bootstrap.getPath());
		Engine.boot(bootstrap);
		SimpleServiceQuery q = new SimpleServiceQuery("application", IApplication.INTERFACE);
		// The application service is matched by interface and by a config feature naming the
		// xoe-config.xml resource that sits beside Main.
		q.addFeature("config", Main.class.getResource("xoe-config.xml").toString());
		web = (XoeServlet) ServiceLocator.findService(q);
		XoeServlet shell = (XoeServlet) ServiceLocator.findImplementor(IShell.INTERFACE);
		((IShell) shell).start();
		// The stash URL is URL-encoded because it contains ':' and '/' and travels as a query
		// parameter.
		click(shell, "?application=" + URLEncoder.encode("stash:/home/default/apps/tvt-web.lnk"));
	}

	static void write(String file, String text) throws Exception {
		File f = new File(stash, file);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes());
	}

	/**
	 * Lets serve use either the plain answer or the proxy's, which passes the full request URI in
	 * place of the path.
	 */
	interface Answer {
		void answer(HttpExchange exchange, String path, String body) throws Exception;
	}

	static HttpServer serve(Answer answer) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The exchange is closed in finally even when the answer throws, so a client is never left
		// waiting on a failed answer.
		server.createContext("/", exchange -> {
			try {
				String body = new String(exchange.getRequestBody().readAllBytes());
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body
					+ " cookie=" + exchange.getRequestHeaders().getFirst("Cookie"));
				answer.answer(exchange, exchange.getRequestURI().getPath(), body);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				exchange.close();
			}
		});
		// A cached pool gives each exchange its own thread, so the 20-second sleep of /slow does
		// not hold up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/**
	 * Every body ends with " cookie=" and the Cookie header the client sent, so tests can see
	 * which cookie came back. For /moved and /slow html stays null, so their bodies begin with
	 * "null". A path starting "http:" is an absolute URI, which only the proxy server passes in.
	 */
	static void answer(HttpExchange exchange, String path, String body) throws Exception {
		String html = null;
		if (path.equals("/links.html"))
			html = "<a href='form.html'>form</a> <a href='#end'>end</a> <p>x</p><a name='end'>end</a>";
		else if (path.equals("/form.html"))
			html = "<form action='answer'><input name='q' value='a b'><input type='submit'></form>"
				+ "<form action='answer' method='post'><input name='n' value='c&amp;d'><input type='submit'></form>";
		else if (path.equals("/answer"))
			html = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body;
		else if (path.equals("/set")) {
			// With Host "localhost:54321", splitting at ':' gives "localhost", so the cookie is
			// "sid=localhost-1" and names the host that set it.
			exchange.getResponseHeaders().add("Set-Cookie", "sid=" + exchange.getRequestHeaders().getFirst("Host").split(":")[0] + "-1");
			html = "set";
		} else if (path.equals("/moved"))
			exchange.getResponseHeaders().add("Location", "links.html");
		else if (path.equals("/slow"))
			Thread.sleep(20000);
		else if (path.startsWith("http:"))
			html = "proxy";
		exchange.getResponseHeaders().add("Content-Type", "text/html");
		// Only /moved gets 302, with Location links.html; a length of 0 tells HttpServer to send a
		// chunked body of any size.
		exchange.sendResponseHeaders(html == null && path.equals("/moved") ? 302 : 200, 0);
		exchange.getResponseBody().write(("<html><body>" + html + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie")
			+ "</body></html>").getBytes());
	}

	static void click(XoeServlet app, String payload) throws Exception {
		XDocument view = app.getViewableDocument();
		view.getCallback("href").invoke(view.getDocumentElement(), payload);
		settle();
	}

	/**
	 * Until the pages shown, frames within frames, are laid out.
	 */
	static void settle() throws Exception {
		// Each empty invokeAndWait returns only after everything queued on the event thread ahead
		// of it has run, so a load that queues further work gets five rounds to finish. It must
		// not be called from the event thread.
		for (int i = 0; i < 5; i++)
			EventQueue.invokeAndWait(() -> {});
	}

	static XDocument shown(XoeServlet app) {
		// The second iframe of an application's viewable document holds what it shows; the first
		// holds its title bar.
		Node viewer = app.getViewableDocument().getElementsByTagName("iframe").item(1);
		return (XDocument) ((DocumentViewer) viewer).getDocument();
	}

	static DocumentViewer frame() {
		// Its document is null after a load that failed or was stopped, as the tests assert.
		return (DocumentViewer) shown(web).getElementById("page");
	}

	static XDocument page() {
		return (XDocument) frame().getDocument();
	}

	static String text() throws Exception {
		return DOMUtils.getTextContent(page()).trim();
	}

	/**
	 * What the page gives its frame's callback when the pen follows a link or submits a form.
	 */
	static void follow(String xpath, String callback) throws Exception {
		// The payload is the element's own attribute named like the callback, e.g. href
		// "form.html", just as a tap on the link passes it.
		Element e = (Element) XPath.findFirstNode(page(), xpath);
		((XNode) e).getCallback(callback).invoke(e, e.getAttribute(callback));
	}

	static void go(String addr) throws Exception {
		click(web, "load?addr=" + URLEncoder.encode(addr));
	}

	static String addr() {
		Node title = web.getViewableDocument().getElementsByTagName("iframe").item(0);
		// The value attribute of the "addr" element in the title frame is the text of the address
		// field.
		return ((XDocument) ((DocumentViewer) title).getDocument()).getElementById("addr").getAttribute("value");
	}

	static XDocument editor() {
		// In the bookmark editor the page's second iframe holds the rows of links or categories;
		// title() returns the first.
		return (XDocument) ((DocumentViewer) page().getElementsByTagName("iframe").item(1)).getDocument();
	}

	static void edit(String payload) throws Exception {
		// Invoked on the page's own document rather than the application's, so payloads such as
		// "save" or "redraw?category=Empty" reach the bookmark editor.
		page().getCallback("href").invoke(page().getDocumentElement(), payload);
		settle();
	}

	static String bookmarks() throws Exception {
		return new String(Files.readAllBytes(new File(stash, "home/default/data/tvt-web/default.bookmarks").toPath()));
	}

	@Test
	public void homeShowsTheBookmarksAndABookmarkOpensItsPage() throws Exception {
		click(web, "buttons?cmd=home");
		assertEquals("Local", XPath.findString(page(), "//xhtml:b"));
		follow("//xhtml:a", "href");
		assertEquals(site + "links.html", page().getURL().toString());
		assertEquals(site + "links.html", addr());
	}

	@Test
	public void addressesLinksAnchorsHistoryReloadAndZoom() throws Exception {
		go(site.substring(7) + "links.html");
		XDocument links = page();
		assertEquals(site + "links.html", links.getURL().toString());
		follow("//xhtml:a[.='end']", "href");
		// Following an in-page anchor keeps the same document object; only the frame's URL gains
		// "#end".
		assertSame(links, page());
		assertEquals(site + "links.html#end", frame().getURL().toString());
		follow("//xhtml:a[.='form']", "href");
		assertEquals(site + "form.html", addr());
		click(web, "buttons?cmd=back");
		assertSame(links, page());
		assertEquals(site + "links.html#end", addr());
		click(web, "buttons?cmd=forward");
		assertEquals(site + "form.html", page().getURL().toString());
		// /moved answers 302 with Location links.html, which resolves against the site.
		go(site + "moved");
		assertEquals(site + "links.html", addr());
		// The first request logged after this index must be a fresh GET of links.html, which shows
		// reload fetches the page again.
		int before = requests.size();
		click(web, "buttons?cmd=reload");
		assertTrue(requests.get(before).startsWith("GET /links.html "));
		Node title = web.getViewableDocument().getElementsByTagName("iframe").item(0);
		XDocument normal = (XDocument) ((DocumentViewer) title).getDocument();
		click(web, "buttons?cmd=zoom");
		// Zoom swaps the title frame's document for one without an address field; normal must
		// bring back the very same document.
		assertEquals(null, ((XDocument) ((DocumentViewer) title).getDocument()).getElementById("addr"));
		click(web, "buttons?cmd=normal");
		assertSame(normal, ((DocumentViewer) title).getDocument());
	}

	@Test(timeout = 30000)
	public void stopEndsALoadThatHangs() throws Exception {
		go(site + "links.html");
		Element a = page().createElementNS(XPath.XHTML_NS, "a");
		a.setAttribute("href", "slow");
		page().getDocumentElement().appendChild(a);
		// The follow runs on its own thread because the load blocks while the server sleeps; the
		// loop waits until /slow is logged, so stop acts on a load in progress.
		Thread load = new Thread(() -> {
			try {
				follow("//xhtml:a[@href='slow']", "href");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		load.start();
		while (!requests.lastElement().startsWith("GET /slow"))
			Thread.sleep(50);
		click(web, "buttons?cmd=stop");
		load.join();
		assertNull(frame().getDocument());
		go(site + "links.html");
		assertEquals(site + "links.html", page().getURL().toString());
	}

	@Test
	public void formsSendTheirFieldsByGetAndPost() throws Exception {
		go(site + "form.html");
		Element get = (Element) XPath.findFirstNode(page(), "//xhtml:form[1]");
		((XNode) get).getCallback("action").invoke(get, "answer?q=a+b");
		// /answer echoes method, raw query and body; a GET carries the fields in its query and has
		// an empty body, hence the two spaces.
		assertEquals("GET q=a+b  cookie=null", text());
		go(site + "form.html");
		Element post = (Element) XPath.findFirstNode(page(), "//xhtml:form[2]");
		((XNode) post).getCallback("action").invoke(post, "answer?n=c%26d");
		assertEquals("POST null n=c%26d cookie=null", text());
		assertEquals("POST /answer n=c%26d cookie=null", requests.lastElement());
	}

	@Test
	public void aCookieGoesBackToItsSiteAloneAndTheProxyOfTheSettingsIsUsed() throws Exception {
		String other = site.replace("127.0.0.1", "localhost");
		go(other + "set");
		go(other + "answer");
		assertTrue(text(), text().endsWith("cookie=sid=localhost-1"));
		go(site + "answer");
		assertTrue(text(), text().endsWith("cookie=null"));
		// The proxy answers with the full request URI as its path, so each page it serves begins
		// with "proxy".
		int proxy = serve((exchange, path, body) -> answer(exchange, exchange.getRequestURI().toString(), body)).getAddress().getPort();
		write("data/settings/user.xml", "<xoe:user xmlns:xoe='http://tortator.org/ns/2001'><xoe:proxy>127.0.0.1:" + proxy + "</xoe:proxy></xoe:user>");
		try {
			go(other + "answer");
			assertEquals("proxy cookie=sid=localhost-1", text());
			assertEquals("GET " + other + "answer  cookie=sid=localhost-1", requests.lastElement());
		} finally {
			// Removing the settings and resetting the proxy keeps later tests on direct
			// connections.
			new File(stash, "data/settings/user.xml").delete();
			org.tortator.protocol.http.HttpURLConnection.setProxy(null, -1);
		}
	}

	@Test
	public void theHomePageSetIsKeptAfterARestartUntilTheDefaultIsSetBack() throws Exception {
		go(site + "form.html");
		click(web, "buttons?cmd=settings");
		click(web, "buttons?cmd=set_current_page");
		assertEquals(site + "form.html", XPath.findString(page(), "//xoe:text"));
		// A second Main built from the same config stands for a restart; afterwards the home page
		// set before must still be form.html.
		Main restarted = new Main();
		restarted.init(DOMlet.create(Main.class.getResource("xoe-config.xml").toString()));
		restarted.getViewableDocument();
		assertEquals(site + "form.html", page().getURL().toString());
		click(restarted, "buttons?cmd=set_current_page");
		assertEquals(site + "form.html", XPath.findString(page(), "//xoe:text"));
		// The user config's default names the bookmarks file, so set_default_page then home opens
		// that file itself.
		write("home/default/data/tvt-web/userConfig.xml", "<config><homepage/><default>stash:/home/default/data/tvt-web/default.bookmarks</default></config>");
		click(web, "buttons?cmd=settings");
		click(web, "buttons?cmd=set_default_page");
		click(web, "buttons?cmd=home");
		assertEquals("stash:/home/default/data/tvt-web/default.bookmarks", page().getURL().toString());
	}

	@Test
	public void bookmarksAreEditedSavedAndReverted() throws Exception {
		click(web, "buttons?cmd=home");
		click(web, "buttons?cmd=edit");
		assertEquals("Local", XPath.findString(title(), "//xhtml:option[@selected]"));
		((Element) XPath.findFirstNode(editor(), "//*[@id='name']")).setAttribute("value", "First");
		// addnew appends an empty third row; switching to Empty and back keeps the rows' edits, as
		// the saved file shows.
		edit("redraw?addnew=1");
		assertEquals("", ((Element) XPath.findFirstNode(editor(), "(//*[@id='url'])[3]")).getAttribute("value"));
		((Element) XPath.findFirstNode(editor(), "(//*[@id='name'])[3]")).setAttribute("value", "Answer");
		((Element) XPath.findFirstNode(editor(), "(//*[@id='url'])[3]")).setAttribute("value", site + "answer");
		edit("redraw?category=Empty");
		assertEquals(0, XPath.findNodes(editor(), "//*[@id='name']").getLength());
		edit("save");
		assertTrue(bookmarks(), bookmarks().contains("<lastcategory>Empty</lastcategory><category name=\"Local\"><link url=\""
			+ site + "links.html\">First</link><link url=\"" + site + "form.html\">Forms</link><link url=\"" + site + "answer\">Answer</link>"));
		edit("redraw?category=Local");
		((Element) XPath.findFirstNode(editor(), "(//*[@id='url'])[2]")).setAttribute("value", "");
		// With its url cleared, the Forms row is the one delete removes, leaving First and Answer.
		edit("redraw?delete=1");
		assertEquals("FirstAnswer", XPath.findString(editor(), "concat(//*[@id='name'][1]/@value, (//*[@id='name'])[2]/@value)"));
		// Revert returns to the saved file, whose lastcategory is Empty, so the editor shows Empty
		// with no rows.
		edit("redraw?revert=1");
		assertEquals(0, XPath.findNodes(editor(), "//*[@id='name']").getLength());
		assertEquals("Empty", XPath.findString(title(), "//xhtml:option[@selected]"));
		edit("redraw?category=Local");
		assertEquals(3, XPath.findNodes(editor(), "//*[@id='name']").getLength());
		edit("categories");
		edit("redraw?addnew=1");
		((Element) XPath.findFirstNode(editor(), "(//*[@type='category-name'])[3]")).setAttribute("value", "New");
		edit("bookmarks");
		assertEquals(3, XPath.findNodes(title(), "//xhtml:option").getLength());
		edit("categories");
		edit("redraw?delete=1");
		edit("save");
		edit("bookmarks");
		assertEquals("Local", XPath.findString(title(), "//xhtml:option"));
		click(web, "buttons?cmd=home");
		// Home now lists Local with its three links, whitespace removed.
		assertEquals("LocalFirstFormsAnswer", text().replaceAll("\\s+", ""));
		click(web, "buttons?cmd=edit");
		assertEquals("Local", XPath.findString(title(), "//xhtml:option[@selected]"));
		write("home/default/more.bookmarks", "<bookmarks><category name='More'><link url='" + site + "'>Site</link></category></bookmarks>");
		go("stash:/home/default/more.bookmarks");
		assertEquals("MoreSite", text().replaceAll("\\s+", ""));
	}

	@Test
	public void linksEditedAfterACategoriesRevertOrAfterTheirCategoryIsDeletedAreSaved() throws Exception {
		// Checks that a rename made after a categories revert, and a link added after its category
		// was deleted, still reach the saved file.
		write("home/default/cats.bookmarks", "<bookmarks><lastcategory>A</lastcategory><category name='A'><link url='" + site + "'>Site</link></category><category name='B'/></bookmarks>");
		go("stash:/home/default/cats.bookmarks");
		click(web, "buttons?cmd=edit");
		edit("categories");
		edit("redraw?revert=1");
		edit("bookmarks");
		((Element) XPath.findFirstNode(editor(), "//*[@id='name']")).setAttribute("value", "Home");
		edit("redraw?category=B");
		edit("categories");
		edit("redraw?delete=1");
		edit("bookmarks");
		edit("redraw?addnew=1");
		((Element) XPath.findFirstNode(editor(), "(//*[@id='name'])[2]")).setAttribute("value", "New");
		edit("save");
		String saved = new String(Files.readAllBytes(new File(stash, "home/default/cats.bookmarks").toPath()));
		assertTrue(saved, saved.contains(">Home</link><link url=\"\">New</link></category></bookmarks>"));
	}

	static XDocument title() {
		return (XDocument) ((DocumentViewer) page().getElementsByTagName("iframe").item(0)).getDocument();
	}

	@Test(timeout = 30000)
	public void anAddressWhereNothingListensGivesAnEmptyPageAndTheNextLoads() throws Exception {
		go(site + "links.html");
		go(site + "form.html");
		click(web, "buttons?cmd=back");
		int port;
		// Opening and closing a ServerSocket finds a free port, so nothing listens there when the
		// address is loaded.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		go("127.0.0.1:" + port + "/");
		assertNull(frame().getDocument());
		go(site + "form.html");
		assertEquals(site + "form.html", page().getURL().toString());
	}
}
