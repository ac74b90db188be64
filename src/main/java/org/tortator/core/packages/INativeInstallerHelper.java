package org.tortator.core.packages;

/**
 * Loads a native library that a package brings.
 */
public interface INativeInstallerHelper {
	void load(String path);
}
