package org.tortator.editor.data;

import static org.tortator.shell.DeviceTest.click;

import java.awt.Window;
import java.io.File;

import org.w3c.dom.Node;

import org.tortator.core.Engine;
import org.tortator.core.IShell;
import org.tortator.core.dom.XDocument;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.XMLWriter;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.display.dom.xhtml.Dialog;
import org.tortator.servlet.XoeServlet;
import org.tortator.shell.DeviceTest;

/**
 * The device UI of conf/bootstrap.xml with a stash of its own; an application opened from the
 * shell's grid and driven as clicks drive it.
 */
class Device {
	static File stash;

	static XoeServlet open(String pkg) throws Exception {
		if (stash == null) {
			DeviceTest.boot();
			stash = Engine.getStashDirectory();
		}
		click((XoeServlet) ServiceLocator.findImplementor(IShell.INTERFACE), DeviceTest.entry(pkg));
		return DeviceTest.app("org.tortator." + pkg + ".Main");
	}

	static XDocument frame(XoeServlet app, int i) {
		Node viewer = app.getViewableDocument().getElementsByTagName("iframe").item(i);
		return (XDocument) ((DocumentViewer) viewer).getDocument();
	}

	static XDocument title(XoeServlet app) {
		return frame(app, 0);
	}

	/**
	 * The text of a node, its elements apart.
	 */
	static String text(Node n) {
		return XMLWriter.getXML(n).replaceAll("<[^>]*>", " ").replace("&amp;", "&").replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
	}

	/**
	 * The page of the dialog whose text begins so, once it comes on screen; null if it does not.
	 */
	static XDocument dialog(String start) throws Exception {
		for (int i = 0; i < 50; i++, Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isVisible() && text(((Dialog) w).getDocument()).startsWith(start))
					return ((Dialog) w).getDocument();
		return null;
	}

	static boolean noDialog() throws Exception {
		for (int i = 0; i < 50; i++, Thread.sleep(100)) {
			boolean none = true;
			for (Window w : Window.getWindows())
				none &= !(w instanceof Dialog && w.isVisible());
			if (none)
				return true;
		}
		return false;
	}
}
