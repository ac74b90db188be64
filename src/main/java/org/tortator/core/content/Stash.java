package org.tortator.core.content;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.tortator.core.Engine;
import org.tortator.core.packages.PackageManager;
import org.tortator.core.packages.XoePackage;

/**
 * The stash: the device's files, named by stash: URLs. stash:/a/b is the file a/b in the stash
 * folder that the bootstrap names. Fetching also reads file:, jar: and other locations.
 */
public class Stash {
	private static final String PROTOCOL_PATH = "java.protocol.handler.pkgs";
	private static final ContentElementFactory factory = new ContentElementFactory();

	/**
	 * Makes stash: URLs known to java.net.URL (the handler is org.tortator.core.content.stash.Handler).
	 */
	public static void registerURLHandler() {
		String pkgs = System.getProperty(PROTOCOL_PATH);
		String own = "org.tortator.core.content";
		if (pkgs == null || pkgs.length() == 0)
			System.setProperty(PROTOCOL_PATH, own);
		else if (("|" + pkgs + "|").indexOf("|" + own + "|") < 0)
			System.setProperty(PROTOCOL_PATH, pkgs + "|" + own);
	}

	public static ContentElementFactory getFactory() {
		return factory;
	}

	/**
	 * The file that a stash: or file: URL names.
	 */
	public static File getFile(URL url) throws StashException {
		String path = url.getPath();
		try {
			path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new InternalError(e.toString());
		}
		if ("file".equals(url.getProtocol()))
			return new File(path);
		if (!"stash".equals(url.getProtocol()))
			throw new StashException("not a stash location: " + url);
		File dir = Engine.getStashDirectory();
		if (dir == null)
			throw new StashException("no stash folder was named at start: " + url);
		return new File(dir, path);
	}

	public static ContentElement fetch(String url) throws StashException {
		try {
			return fetch(new URL(url));
		} catch (MalformedURLException e) {
			throw new StashException(e.getMessage());
		}
	}

	/**
	 * The content at the URL, a StashDirectory for a folder; null when there is none.
	 */
	public static ContentElement fetch(URL url) throws StashException {
		String protocol = url.getProtocol();
		if ("stash".equals(protocol) || "file".equals(protocol)) {
			File f = getFile(url);
			if (f.isDirectory()) {
				try {
					return new StashDirectory(url.getPath().endsWith("/") ? url : new URL(url, url.getPath() + "/"), f);
				} catch (MalformedURLException e) {
					throw new StashException(e.getMessage());
				}
			}
			return f.isFile() ? new ContentElement(url, f) : null;
		}
		if (!"jar".equals(protocol))
			return new ContentElement(url);
		try {
			InputStream in = url.openStream();
			in.close();
			return new ContentElement(url);
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean contains(URL url) {
		try {
			return fetch(url) != null;
		} catch (StashException e) {
			return false;
		}
	}

	/**
	 * Writes the content to the file its URL names, making the folders on the way; the file
	 * takes the content's time of last change when it has one.
	 */
	public static void put(ContentElement content) throws IOException {
		File f = getFile(content.getURL());
		File dir = f.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs())
			throw new StashException("cannot make folder " + dir);
		InputStream in = content.getInputStream();
		try {
			OutputStream out = new FileOutputStream(f);
			try {
				in.transferTo(out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		if (content.getLastModified() != null && content.getFile() == null)
			f.setLastModified(content.getLastModified().getTime());
		DocumentCache.forget(content.getURL());
	}

	/**
	 * Removes the file or empty folder the URL names.
	 */
	public static void remove(URL url) throws StashException {
		File f = getFile(url);
		if (f.exists() && !f.delete())
			throw new StashException("cannot remove " + url);
		DocumentCache.forget(url);
	}

	/**
	 * A URL in the folder that names no file yet: prefix, a number, "." and the extension.
	 */
	public static URL createUniqueFilename(URL dir, String prefix, String extension) throws StashException {
		try {
			if (!dir.getPath().endsWith("/"))
				dir = new URL(dir, dir.getPath() + "/");
			for (long n = System.currentTimeMillis();; n++) {
				URL u = new URL(dir, ContentElement.encodeName(prefix + n + "." + extension));
				if (!getFile(u).exists())
					return u;
			}
		} catch (MalformedURLException e) {
			throw new StashException(e.getMessage());
		}
	}

	/**
	 * The folder of a package's files (XoePackage), of a class's Java package on the class path
	 * (Class), or of the class of any other object.
	 */
	public static URL getWorkingDirectory(Object o) {
		if (o instanceof XoePackage)
			return ((XoePackage) o).getURL();
		Class cls = o instanceof Class ? (Class) o : o.getClass();
		String name = cls.getName();
		URL classFile = cls.getResource(name.substring(name.lastIndexOf('.') + 1) + ".class");
		try {
			return classFile == null ? null : new URL(classFile, ".");
		} catch (MalformedURLException e) {
			return null;
		}
	}

	/**
	 * The folder where a user's data of a package is kept.
	 */
	public static String getPackageWorkspaceURI(String user, String packageName) {
		return "stash:/home/" + user + "/data/" + packageName + "/";
	}

	/**
	 * The folder of the installed package with the URI, or null.
	 */
	public static String getPackageArchiveURI(String packageURI) {
		XoePackage p = PackageManager.getPackage(packageURI);
		return p == null ? null : p.getURL().toString();
	}
}
