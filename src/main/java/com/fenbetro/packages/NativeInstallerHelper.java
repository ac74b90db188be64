/*
 * Implements INativeInstallerHelper by loading a native library file; System.load needs an
 * absolute path.
 */
package com.fenbetro.packages;

import org.tortator.core.packages.INativeInstallerHelper;

public class NativeInstallerHelper implements INativeInstallerHelper {
	public void load(String path) { System.load(path); }
}
