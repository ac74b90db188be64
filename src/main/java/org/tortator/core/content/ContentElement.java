package org.tortator.core.content;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import org.tortator.core.dom.ParentNode;

/**
 * A piece of content named by a URL: a file of the stash or any other location, or bytes held
 * in memory until they are put into the stash. It is a node: a folder's children are its
 * entries (see StashDirectory).
 */
public class ContentElement extends ParentNode {
	private final URL url;
	private final File file;
	private final byte[] data;
	private Date lastModified;
	private ContentType type;
	URLConnection connection;

	/**
	 * Content read from its URL when asked for.
	 */
	public ContentElement(URL url) {
		this(url, null, null, null);
	}

	ContentElement(URL url, byte[] data, Date lastModified) {
		this(url, null, data, lastModified);
	}

	/**
	 * Content of a file on disk, named by the URL.
	 */
	ContentElement(URL url, File file) {
		this(url, file, null, null);
	}

	private ContentElement(URL url, File file, byte[] data, Date lastModified) {
		this.url = url;
		this.file = file;
		this.data = data;
		this.lastModified = lastModified;
	}

	public URL getURL() {
		return url;
	}

	/**
	 * The file that holds the content, or null.
	 */
	File getFile() {
		return file;
	}

	public ContentType getType() {
		if (type == null)
			type = DefaultContentTypeResolver.getInstance().getContentType(this);
		return type;
	}

	private synchronized URLConnection connection() throws IOException {
		if (connection == null)
			connection = url.openConnection();
		return connection;
	}

	public InputStream getInputStream() throws IOException {
		if (data != null)
			return new ByteArrayInputStream(data);
		if (file != null)
			return new FileInputStream(file);
		URLConnection c;
		synchronized (this) {
			c = connection();
			connection = null;
		}
		return c.getInputStream();
	}

	/**
	 * The length in bytes, or -1 when it is not known.
	 */
	public int getContentLength() {
		if (data != null)
			return data.length;
		if (file != null)
			return file.isFile() ? (int) file.length() : -1;
		try {
			return connection().getContentLength();
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * The time of the last change, or null when it is not known.
	 */
	public Date getLastModified() {
		if (lastModified != null || data != null)
			return lastModified;
		if (file != null)
			return file.exists() ? new Date(file.lastModified()) : null;
		try {
			long t = connection().getLastModified();
			if (t != 0)
				lastModified = new Date(t);
		} catch (IOException e) {
			// not known
		}
		return lastModified;
	}

	/**
	 * The MIME type a remote location names for its content (for content held here, what its
	 * first bytes show), or null.
	 */
	String getConnectionContentType() {
		try {
			if (data != null && connection == null)
				return URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
			return connection().getContentType();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The name as it may stand in a URL path: characters other than letters, digits and
	 * "._-" are written as %XX (UTF-8).
	 */
	public static String encodeName(String name) {
		StringBuffer sb = new StringBuffer();
		byte[] bytes;
		try {
			bytes = name.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new InternalError(e.toString());
		}
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "._-".indexOf(b) >= 0)
				sb.append((char) b);
			else
				sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
		}
		return sb.toString();
	}

	/**
	 * The last segment of the URL's path.
	 */
	public String getNodeName() {
		String path = url.getPath();
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * An entry of the stash is named content, like an external entity.
	 */
	public short getNodeType() {
		return ENTITY_NODE;
	}

	public String getTextContent() {
		return null;
	}

	public String toString() {
		return String.valueOf(url);
	}
}
