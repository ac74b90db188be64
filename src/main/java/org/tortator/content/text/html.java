/*
 * Declares a content handler for HTML mime types and extensions and turns an HTML stream into an
 * XDocument. Both builder entry points go through buildPage, which runs the native parser into an
 * in-memory UTF-8 buffer and then builds a DOMlet from those characters with the content's URL. A
 * static flag skips the native setup after the first init call.
 */
package org.tortator.content.text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.w3c.dom.Document;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.IDocumentBuilder;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.display.dom.IViewableDocumentBuilder;

public class html implements IViewableDocumentBuilder, IDocumentBuilder {

	/**
	 * Shared by all instances, so later init calls skip init0 whatever config they pass.
	 */
	private static boolean initialised = false;
	
	public void init(Document config) {
		if (!initialised) {
			initialised = true;
			init0();
		}
	}

	public String[] getFunctionalities() {
		return new String[] { "contenthandler" };
	}
	public String[] getInterfaces(String name) {
		if (name.equals("contenthandler"))
			return new String[] {
				IViewableDocumentBuilder.INTERFACE,
				IDocumentBuilder.INTERFACE
			};
		return null;
	}
	public String[] getFeatures(String name) {
		// Features are flattened key/value pairs, so a key may repeat, as extension does three
		// times.
		if (name.equals("contenthandler")) 
			return new String[] {
				"mimetype",
				"text/html",
				"extension",
				"html",
				"extension",
				"htm",
				"extension",
				"chtml",
				"doctype",
				"http://www.w3.org/1999/xhtml^html"
			};
		return null;
	}
	public String[] getInformation() {
		return null;
	}


	public XDocument getViewableDocument(ContentElement content) throws IOException {
		return buildPage(content.getURL(), content.getInputStream());
	}
	
	/**
	 * Returns the same document as the viewable path.
	 */
	public XDocument getDocument(ContentElement content) throws IOException {
		return getViewableDocument(content);
	}

	private XDocument buildPage(URL url, InputStream in) throws IOException {
		// A null stream gives null, not an empty document.
		if (in==null) return null;
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    // the native parser writes the converted page as UTF-8 into out, one call at a time
	    synchronized (html.class) { parse0(in, out); }
	    // Decodes with UTF-8 to match what parse0 writes.
	    return DOMlet.create(out.toString("UTF8").toCharArray(), url);
	}

	private static native void init0();
	private static native void parse0(InputStream in, OutputStream out);
	
}
