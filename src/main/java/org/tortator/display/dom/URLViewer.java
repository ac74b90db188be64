package org.tortator.display.dom;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.dom.Document;

import org.tortator.core.content.ContentCache;
import org.tortator.core.content.ContentElement;
import org.tortator.core.dom.XDocument;
import org.tortator.core.protocol.IProtocolHandlerFactory;
import org.tortator.services.IURLViewer;

/**
 * The page that a URL or a piece of content shows, built by the viewable document builder of its
 * content type. A URL whose scheme a protocol handler service names (functionality
 * "protocolhandler", feature "protocol") is opened through that service; an HTTP page takes the
 * URL the connection ends at, after redirects, while other schemes' content (a stream) is read
 * only when the page asks for it. A page that has no URL of its own takes the content's.
 */
public class URLViewer implements IURLViewer {
	public void init(Document config) {
	}

	public String[] getFunctionalities() {
		return new String[] { "urlviewer" };
	}

	public String[] getInterfaces(String functionality) {
		return "urlviewer".equals(functionality) ? new String[] { IURLViewer.INTERFACE } : null;
	}

	public String[] getFeatures(String functionality) {
		return null;
	}

	public String[] getInformation() {
		return null;
	}

	public XDocument getPage(String href) throws IOException {
		IProtocolHandlerFactory factory = handler(href);
		URL url = new URL(null, href, factory == null ? null : factory.newInstance());
		URLConnection connection = factory == null ? null : url.openConnection();
		ContentElement content = connection instanceof HttpURLConnection ? ContentCache.getFactory().createContentElement(connection)
			: ContentCache.fetch(url);
		if (content == null)
			throw new FileNotFoundException(href);
		XDocument page = (XDocument) getPage(content);
		if (page.getURL() == null)
			page.setURL(content.getURL());
		return page;
	}

	public Document getPage(ContentElement content) throws IOException {
		IViewableDocumentBuilder builder = (IViewableDocumentBuilder) content.getType().getService(IViewableDocumentBuilder.INTERFACE);
		if (builder == null)
			throw new IOException("nothing shows " + content.getType() + ": " + content);
		return builder.getViewableDocument(content);
	}

	/**
	 * The protocol handler service of the URL's scheme, or null.
	 */
	private static IProtocolHandlerFactory handler(String href) {
		int colon = href.indexOf(':');
		return colon < 0 ? null : IProtocolHandlerFactory.find(href.substring(0, colon).toLowerCase());
	}
}
