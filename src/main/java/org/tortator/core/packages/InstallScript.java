package org.tortator.core.packages;

/**
 * Run when its package is installed, after the package's services are registered, and before
 * the package is removed. A description names it with &lt;script class=".."/&gt;.
 */
public interface InstallScript {
	void postInstall() throws InstallException;

	void preUninstall();
}
