/*
 * Tests the device package manager against a local PackageServer. boot compiles the hello
 * package's Main.java into a temporary classes folder and starts the server on the "served"
 * folder. It then writes .xoe archives there and boots the engine from a bootstrap copy pointing
 * at a temporary stash and the server's port. xoe builds an archive by renaming the hello package
 * and adding description elements. press invokes a named callback of the shown page and returns
 * the page shown afterwards. The engine, server and served folder persist across tests, so
 * archives written by one test remain on offer to later searches.
 */
package org.tortator.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.FileInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import packageserver.PackageServer;
import org.tortator.core.Engine;
import org.tortator.core.IShell;
import org.tortator.core.content.ContentCache;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.core.packages.ExpirationVerifierException;
import org.tortator.core.packages.IPackageQueryHandler;
import org.tortator.core.packages.InstallOption;
import org.tortator.core.packages.PackageDescription;
import org.tortator.core.packages.PackageManager;
import org.tortator.core.packages.PackageQuery;
import org.tortator.core.packages.PackageUtils;
import org.tortator.core.packages.XoeClassLoader;
import org.tortator.core.packages.XoePackage;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.services.SimpleServiceQuery;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.display.dom.IViewableDocumentBuilder;
import org.tortator.packages.SoapPackageServerFactory;
import org.tortator.services.IApplication;
import org.tortator.servlet.XoeServlet;

/**
 * The package manager of the device UI, with the package server stand-in serving archives built
 * from src/test/resources/org/tortator/hello.
 */
public class PackageManagerTest {
	/**
	 * Class whose xoe-config.xml identifies the package manager application for DeviceTest.app.
	 */
	static final String PM = "org.tortator.packagemanager.XoePackageManager";
	/**
	 * dir holds everything temporary; served is the folder the server offers; classes receives the
	 * compiled hello classes.
	 */
	static File dir, served, classes;
	static PackageServer server;
	static XoeServlet shell;

	@BeforeClass
	public static void boot() throws Exception {
		dir = Files.createTempDirectory("packages").toFile();
		served = new File(dir, "served");
		classes = new File(dir, "classes");
		served.mkdir();
		// Compiles with the running class path; 0 means success. getSystemJavaCompiler returns
		// null where no compiler is present, and the call then throws.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), "-cp",
			System.getProperty("java.class.path"), new File(PackageManagerTest.class.getResource("/org/tortator/hello/Main.java").toURI()).getPath()));
		// The server must start before bootstrap runs, since bootstrap reads its port.
		server = new PackageServer(served, 0, 0);
		server.start();
		// hello requires hellolib, and broken requires nowhere, which no archive provides.
		xoe(served, "hellolib", "1.0", "");
		xoe(served, "hello", "1.0", "<requires name='hellolib' version='1.0'/>");
		xoe(served, "broken", "1.0", "<requires name='nowhere' version='1.0'/>");
		File bootstrap = bootstrap("conf/bootstrap.xml");
		System.setProperty("xoe.bootstrap", bootstrap.getPath());
		Engine.boot(bootstrap);
		shell = (XoeServlet) ServiceLocator.findImplementor(IShell.INTERFACE);
		((IShell) shell).start();
	}

	static File bootstrap(String conf) throws Exception {
		File bootstrap = new File(dir, new File(conf).getName());
		Files.write(bootstrap.toPath(), new String(Files.readAllBytes(Paths.get(conf))).replaceAll("<stash dir=\"[^\"]*\"/>", "<stash dir=\"stash\"/>")
			.replaceAll("SOAP:http://[^/]*/", "SOAP:http://127.0.0.1:" + server.getPort() + "/").getBytes());
		return bootstrap;
	}

	/**
	 * Writes NAME-VERSION.xoe into the folder: the hello package under that name and version,
	 * with more elements in its description.
	 */
	static File xoe(File folder, String name, String version, String more) throws Exception {
		File f = new File(folder, name + "-" + version + ".xoe");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			// Case-insensitive "hello" not touching a dot becomes the new name, so the text "Says
			// hello" turns into "Says bye" while org.tortator.hello.Main keeps its package. Each
			// "1.0" becomes the version, and the extra elements go just before </package>.
			String description = new String(read("package.xml")).replaceAll("(?i)(?<!\\.)hello(?!\\.)", name).replace("1.0", version).replace("</package>", more + "</package>");
			entry(zip, "package.xml", description.getBytes());
			for (String file : new String[] { "xoe-config.xml", "default.xhtml" })
				entry(zip, file, read(file));
			// Every archive reuses the Pages icon.
			entry(zip, "icon.gif", Files.readAllBytes(Paths.get(DeviceTest.class.getResource("pages/icon.gif").toURI())));
			// The nested Main$Script class is packed too, since Main's bytecode refers to it.
			for (String c : new String[] { "Main", "Main$Script" })
				entry(zip, "org/tortator/hello/" + c + ".class", Files.readAllBytes(new File(classes, "org/tortator/hello/" + c + ".class").toPath()));
		}
		return f;
	}

	static byte[] read(String file) throws Exception {
		return Files.readAllBytes(Paths.get(PackageManagerTest.class.getResource("/org/tortator/hello/" + file).toURI()));
	}

	static void entry(ZipOutputStream zip, String name, byte[] content) throws Exception {
		// putNextEntry closes any open entry, so no closeEntry call is needed between files.
		zip.putNextEntry(new ZipEntry(name));
		zip.write(content);
	}

	static void installFromFile(String name, String version) throws Exception {
		File f = xoe(dir, name, version, "");
		// The archive is installed from a stream, with the file's URI given as its source.
		PackageManager.install(new XoePackage(new FileInputStream(f), f.toURI().toString()));
	}

	/**
	 * What a click (or a form, or a choice) on the page that the app shows gives that page.
	 */
	static XDocument press(XoeServlet app, String event, String payload) throws Exception {
		// Unlike DeviceTest.click, this does not wait for callback threads, and it calls the shown
		// page's own callback for the event ("href", "action", "onchange" or "onclick").
		XDocument page = DeviceTest.shown(app);
		page.getCallback(event).invoke(page.getDocumentElement(), payload);
		EventQueue.invokeAndWait(() -> {});
		return DeviceTest.shown(app);
	}

	static String field(XDocument page, String name) {
		// The value attribute of the first element with that name, or an empty string.
		return XPath.findString(page, "//*[@name='" + name + "']/@value");
	}

	static String text(XDocument page, String id) {
		return DOMUtils.getTextContent(page.getElementById(id)).trim();
	}

	static XDocument details(XoeServlet pm, String name, String version) throws Exception {
		// Opens the installed list, then asks for the details of one name and version.
		DeviceTest.click(pm, "show.xhtml");
		return press(pm, "href", "installedDetail?pkgname=" + name + "&pkgver=" + version);
	}

	@Test
	public void theInstalledPackagesAreListedByNameAndShowTheirDetails() throws Exception {
		XoeServlet pm = DeviceTest.app(PM);
		DeviceTest.click(pm, "show.xhtml");
		DeviceTest.click(pm, "show.xhtml");
		Vector names = new Vector();
		NodeList links = XPath.findNodes(DeviceTest.shown(pm), "//*[@id='INSTALLED_LIST']/*[@href]");
		for (int i = 0; i < links.getLength(); i++)
			names.add(DOMUtils.getTextContent(links.item(i)));
		Vector sorted = new Vector(names);
		// sort(null) uses natural order, so the list must already be in alphabetical order as
		// shown.
		sorted.sort(null);
		assertEquals(sorted, names);
		assertTrue(names.toString(), names.contains("calculator 1.0"));
		XDocument page = details(pm, "calculator", "1.0");
		assertEquals("Calculator 1.0", field(page, "title"));
		assertEquals("A pocket calculator with one memory", text(page, "description"));
	}

	@Test(timeout = 120000)
	public void aSearchListsWhatEachMatchInstallsAndTheChosenOneInstallsAndStaysAfterARestart() throws Exception {
		XoeServlet pm = DeviceTest.app(PM);
		DeviceTest.click(pm, "");
		assertEquals("No available packages found", field(press(pm, "action", "query?keywords=nothing"), "summary"));
		DeviceTest.click(pm, "");
		// Matches hello and hellolib; the first option lists both because hello requires hellolib.
		XDocument page = press(pm, "action", "query?keywords=HELLO");
		assertEquals("2 available packages found", field(page, "summary"));
		assertTrue(DOMUtils.getTextContent(page.getElementById("OPTS_DETAILS")).contains("New packages: hellolib 1.0, hello 1.0"));
		// Choosing option 1 shows hellolib on its own.
		page = press(pm, "onchange", "newPackageSelected?value=1");
		assertTrue(DOMUtils.getTextContent(page.getElementById("OPTS_DETAILS")).contains("New packages: hellolib 1.0Install"));
		DeviceTest.click(pm, "");
		// A name query narrows the result to hello, whose option still brings hellolib along.
		page = press(pm, "action", "query?name=hello&keywords=");
		assertEquals("1 available package found", field(page, "summary"));
		page = press(pm, "href", "install");
		assertEquals("Successfully installed hello 1.0", text(page, "message"));
		DeviceTest.click(pm, "show.xhtml");
		// Both are installed, and the list text runs together in name order.
		assertTrue(XPath.findString(DeviceTest.shown(pm), "//*[@id='INSTALLED_LIST']").contains("hello 1.0hellolib 1.0"));
		DeviceTest.click(shell, "?application=main");
		assertNotNull(XPath.findFirstNode(DeviceTest.shown(shell), "//xhtml:a[@href='" + DeviceTest.entry("hello") + "']"));
		DeviceTest.click(shell, DeviceTest.entry("hello"));
		XDocument view = (XDocument) ((DocumentViewer) DeviceTest.shown(shell).getElementById("program")).getDocument();
		// hello's own page is the second iframe of the view that the shell frames.
		XDocument program = (XDocument) ((DocumentViewer) view.getElementsByTagName("iframe").item(1)).getDocument();
		assertEquals("Hello from a package archive", DOMUtils.getTextContent(program.getDocumentElement()).trim());
		// Running hello leaves a note in its data folder in the stash.
		assertTrue(Stash.contains(new URL("stash:/home/default/data/hello/note.txt")));

		// A second JVM booted from the edited debug bootstrap shares the stash, so "list" must
		// show hello as installed, proving the install was stored.
		Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
			"-Dxoe.bootstrap=" + bootstrap("conf/bootstrap-debug.xml"), "org.tortator.core.Engine").start();
		p.getOutputStream().write("list\nquit\n".getBytes());
		p.getOutputStream().close();
		// Reads until the process closes its output, then waits at most 60 seconds for it to end.
		String out = new String(p.getInputStream().readAllBytes());
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertTrue(out, out.contains("hello\t\t1.0\tSays hello"));
	}

	@Test
	public void upgradeFromTheDetailsPageInstallsTheNewerVersionAndTheOlderIsNotOffered() throws Exception {
		// up 1.0 is installed locally while the server offers both 1.0 and 1.1.
		installFromFile("up", "1.0");
		xoe(served, "up", "1.0", "");
		xoe(served, "up", "1.1", "");
		XoeServlet pm = DeviceTest.app(PM);
		details(pm, "up", "1.0");
		XDocument page = press(pm, "href", "upgrade");
		assertTrue(DOMUtils.getTextContent(page.getElementById("OPTS_DETAILS")).contains("Required upgrades: up 1.0->1.1"));
		page = press(pm, "href", "install");
		assertEquals("up 1.1", field(page, "title"));
		DeviceTest.click(pm, "show.xhtml");
		String list = XPath.findString(DeviceTest.shown(pm), "//*[@id='INSTALLED_LIST']");
		assertTrue(list, list.contains("up 1.1") && !list.contains("up 1.0"));
		DeviceTest.click(pm, "");
		// With 1.1 installed, neither version counts as available.
		assertEquals("No available packages found", field(press(pm, "action", "query?name=up&keywords="), "summary"));
	}

	@Test
	public void uninstallAsksAndOnYesRemovesThePackageItsEntryServicesAndFiles() throws Exception {
		installFromFile("bye", "1.0");
		URL note = new URL("stash:/home/default/data/bye/note.txt"), entry = new URL("stash:/home/default/apps/bye.lnk");
		XoeServlet app = DeviceTest.app(PM);
		assertTrue(Stash.contains(note) && Stash.contains(entry));
		details(app, "bye", "1.0");
		// No returns to the details page, and the package is still registered.
		assertEquals("Uninstall bye 1.0?", text(press(app, "href", "uninstall"), "message"));
		assertEquals("bye 1.0", field(press(app, "onclick", "No"), "title"));
		assertTrue(serves("bye"));
		press(app, "href", "uninstall");
		String list = XPath.findString(press(app, "onclick", "Yes"), "//*[@id='INSTALLED_LIST']");
		assertFalse(list, list.contains("bye"));
		assertNull(PackageManager.getDescription("bye", "1.0"));
		assertFalse(serves("bye"));
		assertFalse(Stash.contains(note) || Stash.contains(entry) || Stash.contains(new URL("stash:/packages/bye-1.0.xoe")));
	}

	/**
	 * Whether an application of the package's archive is registered.
	 */
	static boolean serves(String name) {
		// Returns true as soon as one application service's class was loaded by the XoeClassLoader
		// of a package with that name.
		for (IService s : ServiceLocator.findServices(new SimpleServiceQuery("application", IApplication.INTERFACE)))
			if (s.getClass().getClassLoader() instanceof XoeClassLoader && ((XoeClassLoader) s.getClass().getClassLoader()).getPackage().getName().equals(name))
				return true;
		return false;
	}

	@Test
	public void aPackageThatNeedsOneNoServerHasIsListedAsUnavailable() throws Exception {
		XoeServlet pm = DeviceTest.app(PM);
		DeviceTest.click(pm, "");
		XDocument page = press(pm, "action", "query?name=broken");
		// broken cannot be installed because nowhere is on no server.
		assertEquals("1", field(page, "numUninstallable"));
		page = press(pm, "href", "showUninstallable");
		assertEquals("http://tortator.org/packages/broken", text(page, "name"));
		assertEquals("needs nowhere 1.0, which no package server has", text(page, "reason"));
	}

	@Test
	public void aPackageFileOpenedFromTheStashShowsItsOptionsAndInstallsOrFailsLeavingNoTrace() throws Exception {
		// Each run gives a name, extra description elements and the expected message start; lost
		// declares a service class its archive lacks, so installing it fails.
		String[][] runs = { { "local", "", "Successfully installed" }, { "lost", "<service class='org.tortator.hello.Missing'/>", "Failed to install" } };
		for (String[] run : runs) {
			File f = xoe(dir, run[0], "1.0", run[1]);
			URL url = new URL("stash:/home/default/" + run[0] + "-1.0.xoe");
			// The archive is stored in the stash under home/default and fetched as content, and
			// its type's builder frames the install page in the "frame" viewer.
			Stash.put(Stash.getFactory().createContentElement(url, Files.readAllBytes(f.toPath())));
			ContentElement ce = ContentCache.fetch(url.toString());
			XDocument frame = ((IViewableDocumentBuilder) ce.getType().getService(IViewableDocumentBuilder.INTERFACE)).getViewableDocument(ce);
			DocumentViewer viewer = (DocumentViewer) frame.getElementById("frame");
			XDocument page = (XDocument) viewer.getDocument();
			assertEquals("1 available package found", field(page, "summary"));
			// The description shows the renamed text "Says local" or "Says lost".
			assertTrue(text(page, "OPTS_DETAILS").contains("Says " + run[0] + " in < 1 s"));
			page.getCallback("href").invoke(page.getDocumentElement(), "install");
			// After installing, the viewer holds a new document, so it is read again.
			assertEquals(run[2] + " " + run[0] + " 1.0", text((XDocument) viewer.getDocument(), "message"));
		}
		assertNotNull(PackageManager.getDescription("local", "1.0"));
		assertTrue(Stash.contains(new URL("stash:/packages/local-1.0.xoe")));
		// A failed install leaves neither a description nor an archive in the stash.
		assertNull(PackageManager.getDescription("lost", "1.0"));
		assertFalse(Stash.contains(new URL("stash:/packages/lost-1.0.xoe")));
	}

	@Test
	public void whatAnOptionTakesIsResolvedAgainstTheInstalledPackagesAndTheServers() throws Exception {
		installFromFile("old", "1.0");
		xoe(served, "old", "1.5", "");
		xoe(served, "dep", "1.0", "");
		// chain requires dep 1.0, core with no version and old 1.5, and conflicts with calculator.
		// One option results: new installs dep then chain, replacing old 1.0 with 1.5 and
		// uninstalling calculator, while core appears in no list.
		xoe(served, "chain", "1.0", "<requires name='dep' version='1.0'/><requires name='core'/><requires name='old' version='1.5'/><conflicts name='calculator'/>");
		InstallOption[] options = PackageManager.search(new PackageQuery().setName("chain")).getInstallablePackages();
		assertEquals(1, options.length);
		assertEquals("[dep 1.0, chain 1.0]", Arrays.toString(options[0].getNewInstalls()));
		assertEquals("[[old 1.0, old 1.5]]", Arrays.deepToString(options[0].getReplacements()));
		assertEquals("[calculator 1.0]", Arrays.toString(options[0].getUninstalls()));
	}

	@Test
	public void aQueryMatchesItsKeywordsInTheNamesTheDescriptionOrEverywhere() throws Exception {
		XDocument hello = DOMlet.create(new String(read("package.xml")).toCharArray(), "package.xml");
		// Each run is keyword, mode, expected match. By default names match regardless of case, so
		// "HELLO" matches but not in "case" mode; "Says" matches only in "task" or "everywhere"
		// mode.
		String[][] runs = { { "HELLO", "", "true" }, { "HELLO", "case", "false" }, { "Says", "", "false" }, { "Says", "task", "true" },
			{ "Says", "everywhere", "true" }, { "says hello", "task", "true" }, { "says goodbye", "task", "false" } };
		for (String[] run : runs) {
			PackageQuery q = new PackageQuery();
			q.addKeywords(run[0]);
			q.setKeywordsCaseSensitive(run[1].equals("case"));
			q.setTaskMode(run[1].equals("task"));
			q.setKeywordsSearchEverywhere(run[1].equals("everywhere"));
			assertEquals(Arrays.toString(run), run[2], "" + (XPath.findFirstNode(hello, q.toXPath()) != null));
		}
		// A name holding both quote kinds must still give usable XPath, matching nothing.
		assertNull(XPath.findFirstNode(hello, new PackageQuery().setName("it's \"hello\"").toXPath()));
		assertNotNull(XPath.findFirstNode(hello, new PackageQuery().setName("hello").setVersion("1.0").toXPath()));
	}

	@Test
	public void aServersAnswerIsKeptUntilItExpires() throws Exception {
		IPackageQueryHandler handler = new SoapPackageServerFactory().getServer("SOAP", "http://127.0.0.1:" + server.getPort() + "/soap/servlet/rpcrouter");
		PackageQuery q = new PackageQuery().setName("fresh");
		// An expiry of one second: the first query stores an empty answer, and the archive written
		// next stays unseen until that answer expires.
		server.expiresIn = 1;
		Vector found = new Vector();
		handler.performQuery(q, found);
		xoe(served, "fresh", "1.0", "");
		handler.performQuery(q, found);
		assertEquals(0, found.size());
		// After 1.1 seconds the answer has expired, so the query asks the server again and finds
		// fresh.
		Thread.sleep(1100);
		handler.performQuery(q, found);
		assertEquals("[fresh 1.0]", found.toString());
		// Restored so later queries are not held.
		server.expiresIn = 0;
		try {
			// The expiry must be numeric: "soon" must throw, and reaching the next throw means it
			// was accepted.
			PackageUtils.parseExpiration("soon");
		} catch (ExpirationVerifierException expected) {
			return;
		}
		throw new AssertionError("an expiry that is no number is taken");
	}

	@Test
	public void aServersAnswerWithWhiteSpaceBetweenItsPackagesKeepsThem() throws Exception {
		// The reply has a newline and spaces between Match and package, and these become text
		// nodes inside Match.
		Node reply = DOMlet.create(("<r xmlns:ns1='urn:xoe:PackageServer'><ns1:searchResponse><return><packageQueryResponse><Match>\n"
			+ " <package name='ws' version='1.0' uri='http://tortator.org/packages/ws'/>\n</Match></packageQueryResponse></return></ns1:searchResponse></r>").toCharArray(), "reply");
		// The response class is reached by name and reflection, with access turned on for its
		// constructor and addTo.
		Constructor c = Class.forName("org.tortator.packages.PackageQueryResponse").getConstructor(Node.class);
		Method addTo = c.getDeclaringClass().getDeclaredMethod("addTo", Vector.class);
		c.setAccessible(true);
		addTo.setAccessible(true);
		Vector found = new Vector();
		addTo.invoke(c.newInstance(reply), found);
		// The white space is skipped and the package still arrives.
		assertEquals("[ws 1.0]", found.toString());
	}
}
