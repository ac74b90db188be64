/*
 * Works out a ContentType for a ContentElement in a fixed order: a StashDirectory is always the
 * folder type; otherwise the path's suffix is looked up in the table the constructor fills, then
 * in the platform's file-name map, and then, only for content with no local file outside stash:,
 * in the type its connection reports. When the type is still unknown or names XML, the first bytes
 * are read to find the root element. getInstance hands out one shared resolver.
 */
package org.tortator.core.content;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells the type of content from its name and, for XML, from its root element: a folder is
 * application/x-stashdir; a suffix the program's handlers name has their MIME type; other names
 * get the type the platform knows for them, or the one a remote location sends.
 */
public class DefaultContentTypeResolver {
	public static final String DIRECTORY_MIMETYPE = "application/x-stashdir";
	private static final String UNKNOWN = "application/octet-stream";
	/**
	 * Group 1 is the tag name, which must start with a letter or underscore; group 2 is the rest
	 * of the tag up to '>', where the namespace declarations are looked for.
	 */
	private static final Pattern ROOT = Pattern.compile("<([A-Za-z_][^\\s/>]*)([^>]*)>");
	/**
	 * Matches any run of comments, processing instructions, a DOCTYPE with an optional internal
	 * subset, and whitespace; DOTALL lets these span lines, so the root search starts right after
	 * them.
	 */
	private static final Pattern PREFIX_START = Pattern.compile("(?:<!--.*?-->|<\\?.*?\\?>|<!DOCTYPE[^\\[>]*(?:\\[.*?\\])?\\s*>|\\s)*", Pattern.DOTALL);
	private static final DefaultContentTypeResolver instance = new DefaultContentTypeResolver();
	private final Hashtable types = new Hashtable();

	public DefaultContentTypeResolver() {
		// Suffix and MIME type alternate, which is why the loop below steps by two.
		String[] t = { "txt", "text/plain", "text", "text/plain", "html", "text/html", "htm", "text/html",
			"chtml", "text/html", "xhtml", "application/xhtml+xml", "xml", ContentType.XML_MIMETYPE, "lnk", "text/vnd.tvt.lnk",
			"gif", "image/gif", "jpg", "image/jpeg", "jpeg", "image/jpeg", "jpe", "image/jpeg",
			"png", "image/png", "tif", "image/tiff", "tiff", "image/tiff", "xbm", "image/x-xbitmap",
			"xoe", "application/x-xoe", "mp3", "audio/mpeg" };
		for (int i = 0; i < t.length; i += 2)
			types.put(t[i], t[i + 1]);
	}

	public static DefaultContentTypeResolver getInstance() {
		return instance;
	}

	public ContentType getContentType(ContentElement content) {
		if (content instanceof StashDirectory)
			return new ContentType(DIRECTORY_MIMETYPE);
		String name = content.getURL().getPath();
		int slash = name.lastIndexOf('/');
		int dot = name.lastIndexOf('.');
		// A suffix counts only when the last dot follows the last slash: "/d/Pic.JPG" gives "jpg",
		// while "/a.b/c" gives none.
		String suffix = dot > slash ? name.substring(dot + 1).toLowerCase() : null;
		String mimetype = suffix == null ? null : (String) types.get(suffix);
		if (mimetype == null && name.length() > slash + 1)
			mimetype = URLConnection.getFileNameMap().getContentTypeFor(name.substring(slash + 1));
		// Parameters are cut off: "text/html; charset=UTF-8" becomes "text/html".
		if (mimetype == null && content.getFile() == null && !"stash".equals(content.getURL().getProtocol())) {
			mimetype = content.getConnectionContentType();
			if (mimetype != null && mimetype.indexOf(';') > 0)
				mimetype = mimetype.substring(0, mimetype.indexOf(';')).trim();
		}
		String doctype = null;
		if (mimetype == null || mimetype.indexOf("xml") >= 0 || mimetype.equals("text/vnd.tvt.lnk"))
			doctype = readDoctypeNameNS(content);
		// Unknown content that still has a root element is taken as XML.
		if (mimetype == null)
			mimetype = doctype != null ? "application/xml" : UNKNOWN;
		return new ContentType(mimetype, suffix, doctype);
	}

	/**
	 * "namespace^name" of the root element when the content begins as XML, else null.
	 */
	static String readDoctypeNameNS(ContentElement content) {
		String head;
		try {
			InputStream in = content.getInputStream();
			try {
				byte[] b = new byte[4096];
				int n = in.readNBytes(b, 0, b.length);
				head = new String(b, 0, n, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
		if (head.startsWith("\ufeff"))
			head = head.substring(1);
		Matcher start = PREFIX_START.matcher(head);
		int at = start.lookingAt() ? start.end() : 0;
		Matcher m = ROOT.matcher(head);
		// The root tag must begin exactly where the prefix ends; any other text first means the
		// content is not taken as XML.
		if (!m.find(at) || m.start() != at)
			return null;
		String qname = m.group(1);
		int colon = qname.indexOf(':');
		// For "<a:doc xmlns:a='urn:x'>" the prefix is ":a" and the result is "urn:x^doc"; with no
		// matching declaration on the root tag it is "^doc".
		String prefix = colon < 0 ? "" : ":" + qname.substring(0, colon);
		Matcher ns = Pattern.compile("xmlns" + Pattern.quote(prefix) + "\\s*=\\s*(['\"])(.*?)\\1").matcher(m.group(2));
		return (ns.find() ? ns.group(2) : "") + "^" + qname.substring(colon + 1);
	}
}
