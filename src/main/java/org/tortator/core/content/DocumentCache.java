package org.tortator.core.content;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Hashtable;

import org.tortator.core.dom.DOMException;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.core.util.Logger;
import org.tortator.core.util.XMLWriter;

/**
 * Documents by URL, built by the content handler of their type (parsed as XML when there is
 * none) and kept while their file stays unchanged. putDocument writes a document to its URL.
 */
public class DocumentCache {
	private static final Hashtable cache = new Hashtable();

	/**
	 * The document at the URL, or null when there is none or it cannot be read.
	 */
	public static XDocument fetchDocument(String url) {
		try {
			return fetchDocument(new URL(url));
		} catch (MalformedURLException e) {
			Logger.log(DocumentCache.class, e);
			return null;
		}
	}

	public static XDocument fetchDocument(URL url) {
		try {
			return fetch(url);
		} catch (IOException e) {
			Logger.log(DocumentCache.class, url + ": " + e);
		} catch (DOMException e) {
			Logger.log(DocumentCache.class, url + ": " + e.getMessage());
		}
		return null;
	}

	private static XDocument fetch(URL url) throws IOException {
		String key = url.toString();
		ContentElement ce = ContentCache.fetch(url);
		if (ce == null) {
			cache.remove(key);
			return null;
		}
		java.util.Date stamp = ce.getFile() != null ? ce.getLastModified() : null;
		Object[] entry = (Object[]) cache.get(key);
		if (entry != null && (stamp == null ? entry[1] == null : stamp.equals(entry[1])))
			return (XDocument) entry[0];
		IDocumentBuilder builder = (IDocumentBuilder) ce.getType().getService(IDocumentBuilder.INTERFACE);
		XDocument doc;
		if (builder != null)
			doc = builder.getDocument(ce);
		else {
			java.io.InputStream in = ce.getInputStream();
			try {
				doc = DOMlet.create(in, url);
			} finally {
				in.close();
			}
		}
		if (doc != null)
			cache.put(key, new Object[] { doc, stamp });
		return doc;
	}

	static void forget(URL url) {
		cache.remove(url.toString());
	}

	/**
	 * Writes the document as UTF-8 XML to its URL.
	 */
	public static void putDocument(XDocument doc) throws IOException {
		URL url = doc.getURL();
		if (url == null)
			throw new StashException("a document without a URL cannot be put: " + doc);
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + XMLWriter.getXML(doc);
		Stash.put(Stash.getFactory().createContentElement(url, xml.getBytes("UTF-8")));
		cache.put(url.toString(), new Object[] { doc, new Date(Stash.getFile(url).lastModified()) });
	}

	/**
	 * The named file of a package: the user's copy in the workspace, else the package's own,
	 * which then takes the workspace URL so that putDocument saves the user's copy.
	 */
	public static XDocument fetchFromPackageWorkspace(String filename, String workspaceURI, String archiveURI)
		throws IOException {
		URL workspace = new URL(new URL(workspaceURI), filename);
		if (Stash.fetch(workspace) != null)
			return fetch(workspace);
		if (archiveURI == null)
			return null;
		if (!archiveURI.endsWith("/"))
			archiveURI += "/";
		XDocument doc = fetch(new URL(new URL(archiveURI), filename));
		if (doc == null)
			return null;
		doc = (XDocument) doc.cloneNode(true);
		doc.setURL(workspace);
		return doc;
	}
}
