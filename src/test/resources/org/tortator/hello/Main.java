package org.tortator.hello;

import java.net.URL;

import org.tortator.core.content.Stash;
import org.tortator.core.packages.InstallException;
import org.tortator.core.packages.InstallScript;
import org.tortator.core.packages.XoeClassLoader;
import org.tortator.servlet.XoeServlet;

/**
 * The application of a package archive: it shows default.xhtml. Its install script leaves a
 * note in the package's data folder and takes it away before the package goes.
 */
public class Main extends XoeServlet {
	public static class Script implements InstallScript {
		URL note() throws Exception {
			String name = ((XoeClassLoader) getClass().getClassLoader()).getPackage().getName();
			return new URL(Stash.getPackageWorkspaceURI("default", name) + "note.txt");
		}

		public void postInstall() throws InstallException {
			try {
				Stash.put(Stash.getFactory().createContentElement(note(), "installed".getBytes()));
			} catch (Exception e) {
				throw new InstallException(e.toString());
			}
		}

		public void preUninstall() {
			try {
				Stash.remove(note());
			} catch (Exception e) {
			}
		}
	}
}
