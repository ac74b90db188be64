package org.tortator.core.content;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A folder of the stash (or of the disk): its children are its entries, listed when first
 * asked for. Its URL ends with "/".
 */
public class StashDirectory extends ContentElement {
	private boolean listed;

	StashDirectory(URL url, File dir) {
		super(url, dir);
	}

	private synchronized void list() {
		if (listed)
			return;
		listed = true;
		String[] names = getFile().list();
		if (names == null)
			return;
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++) {
			File f = new File(getFile(), names[i]);
			try {
				URL u = new URL(getURL(), encodeName(names[i]) + (f.isDirectory() ? "/" : ""));
				appendChild(f.isDirectory() ? new StashDirectory(u, f) : new ContentElement(u, f));
			} catch (MalformedURLException e) {
				// a name that makes no URL is left out
			}
		}
	}

	/**
	 * The folder above this one, when it is in the same tree and not yet known.
	 */
	public Node getParentNode() {
		Node p = super.getParentNode();
		if (p == null && !"/".equals(getURL().getPath())) {
			try {
				p = Stash.fetch(new URL(getURL(), ".."));
			} catch (java.io.IOException e) {
				p = null;
			}
		}
		return p;
	}

	public NodeList getChildNodes() {
		list();
		return super.getChildNodes();
	}

	public Node getFirstChild() {
		list();
		return super.getFirstChild();
	}

	public Node getLastChild() {
		list();
		return super.getLastChild();
	}

	public boolean hasChildNodes() {
		list();
		return super.hasChildNodes();
	}
}
