package org.tortator.core.content;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/**
 * Makes content elements that hold their bytes, to be put into the stash or handed on.
 */
public class ContentElementFactory {
	public ContentElement createContentElement(URL url, byte[] data) {
		return new ContentElement(url, data, null);
	}

	public ContentElement createContentElement(URL url, InputStream in) throws IOException {
		return createContentElement(url, in, null);
	}

	/**
	 * The element reads the stream to its end and closes it.
	 */
	public ContentElement createContentElement(URL url, InputStream in, Date lastModified) throws IOException {
		try {
			return new ContentElement(url, in.readAllBytes(), lastModified);
		} finally {
			in.close();
		}
	}

	/**
	 * The content a connection answers, under the URL it ends at (after redirects), of the type
	 * the connection names.
	 */
	public ContentElement createContentElement(URLConnection connection) throws IOException {
		InputStream in = connection.getInputStream();
		ContentElement content = createContentElement(connection.getURL(), in);
		content.connection = connection;
		return content;
	}
}
