package org.tortator.core.packages;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the classes of a package from its archive in the stash.
 */
public class XoeClassLoader extends URLClassLoader {
	private final XoePackage pkg;

	XoeClassLoader(URL archive, XoePackage pkg) {
		super(new URL[] { archive }, XoeClassLoader.class.getClassLoader());
		this.pkg = pkg;
	}

	public XoePackage getPackage() {
		return pkg;
	}
}
