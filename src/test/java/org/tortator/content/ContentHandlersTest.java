/*
 * Boots the engine, clears the handlers folder of the stash, and writes files of each kind there.
 * view fetches each one through ContentCache, asks its content type for the
 * IViewableDocumentBuilder service, and builds the XHTML document that XPath then checks. One test
 * calls the plain handler directly on a URL whose stream reports no bytes available.
 */
package org.tortator.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import org.tortator.content.text.plain;
import org.tortator.core.Engine;
import org.tortator.core.content.ContentCache;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.XDocument;
import org.tortator.core.xpath.XPath;
import org.tortator.display.IconManager;
import org.tortator.display.dom.IViewableDocumentBuilder;

/**
 * Each kind of stash file opened through the content handler that the program registers for
 * its type.
 */
public class ContentHandlersTest {
	/**
	 * Ends in a slash, so file names are simply appended to it.
	 */
	static final String DIR = "stash:/home/default/data/handlers/";

	@BeforeClass
	public static void boot() throws Exception {
		Engine.boot(new File("conf/bootstrap-debug.xml"));
		// Deletes the entries left by earlier runs; File.delete does not remove a subfolder that
		// still holds files.
		File dir = Stash.getFile(new URL(DIR));
		if (dir.isDirectory())
			for (File f : dir.listFiles())
				f.delete();
	}

	static void put(String name, String text) throws Exception {
		put(name, text.getBytes("UTF-8"));
	}

	static void put(String name, byte[] data) throws Exception {
		// The element is created by the stash's factory for the URL with the data, then stored
		// with Stash.put.
		Stash.put(Stash.getFactory().createContentElement(new URL(DIR + name), data));
	}

	static XDocument view(String url) throws Exception {
		ContentElement ce = ContentCache.fetch(url);
		// The handler is a service of the content's type; when it is missing, the assertion's
		// message names that type.
		IViewableDocumentBuilder b = (IViewableDocumentBuilder) ce.getType().getService(IViewableDocumentBuilder.INTERFACE);
		assertNotNull("a handler for " + ce.getType(), b);
		return b.getViewableDocument(ce);
	}

	@Test
	public void textIsShownInAPre() throws Exception {
		put("note.txt", "a <b> & c\nsecond line\n");
		XDocument doc = view(DIR + "note.txt");
		// The text, with its < and &, must come back unchanged as the pre's text, and the title is
		// the file's URL.
		assertEquals("a <b> & c\nsecond line\n", XPath.findString(doc, "/xhtml:html/xhtml:body/xhtml:pre"));
		assertEquals(DIR + "note.txt", XPath.findString(doc, "/xhtml:html/xhtml:head/xhtml:title"));
	}

	@Test
	public void textOfAStreamNotYetArrivedIsShownWhole() throws Exception {
		// The connection does nothing on connect. Its stream holds all the bytes but always
		// reports 0 available, yet the handler must still show the whole text.
		URL url = new URL(null, "slow:/note.txt", new URLStreamHandler() {
			protected URLConnection openConnection(URL u) {
				return new URLConnection(u) {
					public void connect() {
					}

					public InputStream getInputStream() {
						return new FilterInputStream(new ByteArrayInputStream("one\ntwo\n".getBytes())) {
							public int available() {
								return 0;
							}
						};
					}
				};
			}
		});
		XDocument doc = new plain().getViewableDocument(new ContentElement(url));
		assertEquals("one\ntwo\n", XPath.findString(doc, "/xhtml:html/xhtml:body/xhtml:pre"));
	}

	@Test
	public void xhtmlIsItsOwnDocument() throws Exception {
		put("page.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><body><p id='x'>Hello</p></body></html>");
		XDocument doc = view(DIR + "page.xhtml");
		assertEquals("Hello", XPath.findString(doc, "//xhtml:p[@id='x']"));
		assertEquals(DIR + "page.xhtml", doc.getURL().toString());
	}

	@Test
	public void htmlBecomesWellFormedXhtml() throws Exception {
		// The HTML is loose: an unclosed p and li, a bare br, an unquoted attribute and &nbsp;. It
		// must come out in the XHTML namespace, with U+00A0 for the entity, the br inside the
		// first p and two li.
		put("page.html", "<HTML><body><p>one&nbsp;two<br><p>three<ul><li>a<li>b</ul><img src=x.gif></body>");
		XDocument doc = view(DIR + "page.html");
		Element root = doc.getDocumentElement();
		assertEquals("http://www.w3.org/1999/xhtml", root.getNamespaceURI());
		assertEquals("html", root.getLocalName());
		assertEquals("one\u00a0two", XPath.findString(doc, "//xhtml:p[1]/text()[1]"));
		assertEquals(1, XPath.findNodes(doc, "//xhtml:p[1]/xhtml:br").getLength());
		assertEquals(2, XPath.findNodes(doc, "//xhtml:ul/xhtml:li").getLength());
		assertEquals("x.gif", XPath.findString(doc, "//xhtml:img/@src"));
	}

	@Test
	public void linkShowsItsTargetWithTheTargetsIcon() throws Exception {
		put("target.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><body><p>Target</p></body></html>");
		// The .lnk content names its target in a src attribute.
		put("to-target.lnk", "<lnk src='" + DIR + "target.xhtml'/>");
		XDocument doc = view(DIR + "to-target.lnk");
		assertEquals("Target", XPath.findString(doc, "//xhtml:p"));
		assertEquals(DIR + "target.xhtml", doc.getURL().toString());

		URL icon = new URL("file:/icons/xhtml.gif");
		// The .xhtml icon is set only for this check and is unset in finally, so other tests see
		// the default.
		IconManager.setIcon(".xhtml", icon);
		try {
			assertEquals(icon, IconManager.getIconURL(ContentCache.fetch(DIR + "to-target.lnk")));
		} finally {
			IconManager.unsetIcon(".xhtml");
		}
	}

	@Test
	public void folderListsItsEntriesWithAnUpLink() throws Exception {
		put("sub/one.txt", "1");
		put("sub/two.gif", new byte[] { 'G', 'I', 'F' });
		XDocument doc = view(DIR + "sub");
		NodeList links = XPath.findNodes(doc, "//xhtml:a");
		// The first link goes up to DIR, then come one.txt and two.gif.
		assertEquals(3, links.getLength());
		assertEquals(DIR, ((Element) links.item(0)).getAttribute("href"));
		assertEquals(DIR + "sub/one.txt", ((Element) links.item(1)).getAttribute("href"));
		// A link's text is a space, a no-break space, then the name.
		assertEquals(" \u00a0one.txt", XPath.findString(links.item(1), "."));
		assertEquals(DIR + "sub/two.gif", ((Element) links.item(2)).getAttribute("href"));
		// one.txt gets the default icon, which must be an existing file.
		String icon = IconManager.getDefaultIcon().toString();
		assertEquals(icon, XPath.findString(links.item(1), "xhtml:img/@src"));
		assertTrue(icon, new File(new URL(icon).getPath()).isFile());
		// The stash root has no up link.
		assertEquals(0, XPath.findNodes(view("stash:/"), "//xhtml:a[.='\u00a0up to a higher level directory']").getLength());
	}

	@Test
	public void imagesAreShownInAnImg() throws Exception {
		// ImageIO writes a black 4 × 3 image in each format; its writer for jpg is named "jpeg".
		String[] formats = { "gif", "jpg", "png" };
		for (String f : formats) {
			java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(img, f.equals("jpg") ? "jpeg" : f, out);
			put("pic." + f, out.toByteArray());
			XDocument doc = view(DIR + "pic." + f);
			assertEquals(DIR + "pic." + f, XPath.findString(doc, "/xhtml:html/xhtml:body/xhtml:img/@src"));
		}
	}
}
