package org.tortator.core.content;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

/**
 * The content of any URL the program uses (stash:, file:, jar:, http: ...); what is not a file
 * is kept once fetched, until it is cleared.
 */
public class ContentCache {
	private static final Hashtable cache = new Hashtable();

	public static ContentElementFactory getFactory() {
		return Stash.getFactory();
	}

	public static ContentElement fetch(String url) throws IOException {
		try {
			return fetch(new URL(url));
		} catch (MalformedURLException e) {
			throw new StashException(e.getMessage());
		}
	}

	/**
	 * The content at the URL, or null when there is none. Files are read afresh each time.
	 */
	public static ContentElement fetch(URL url) throws IOException {
		String key = url.toString();
		ContentElement ce = (ContentElement) cache.get(key);
		if (ce == null) {
			ce = Stash.fetch(url);
			if (ce != null && ce.getFile() == null)
				cache.put(key, ce);
		}
		return ce;
	}

	public static void clear(String url) {
		cache.remove(url);
		try {
			DocumentCache.forget(new URL(url));
		} catch (MalformedURLException e) {
			// nothing was kept under it
		}
	}
}
