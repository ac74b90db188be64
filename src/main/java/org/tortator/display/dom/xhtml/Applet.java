package org.tortator.display.dom.xhtml;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;

import kaffe.applet.AudioPlayer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.tortator.core.util.Logger;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.ViewElement;

/**
Render an applet.
*/
public class Applet extends ViewElement {
	java.applet.Applet applet;
	String src;

	/**
	This container serves as an applet stub. Parameters are resolved as start up settings
	<p>
	Once activated, the applet will initialize and start the applet thread.
	*/
	static class Render extends Container implements AppletStub, AppletContext {
		private final Applet	owner; // context applet element

		Render(Applet r) {
			owner = r;
			setLayout(null); // use absolute layout
		}

		/**
		The applet is started as soon as the parent container becomes displayable.
		*/
		public void addNotify() {
			if(!isDisplayable()
			&& (owner.applet != null)) {
				owner.applet.init();
				owner.applet.start();
			}

			super.addNotify();
		}

		/**
		Resize if necessary.
		*/
		public void appletResize(int width, int height) {
			Dimension d = getSize();
			if((d.width != width) || (d.height != height)) {
				setSize(width, height);
			}
		}

		/**
		Resize the applet to fill this container.
		*/
		public void doLayout() {
			if(getComponentCount() > 0) {
				Dimension d = getSize();
				getComponent(0).setBounds(0, 0, d.width, d.height);
			}
		}

		/**
		Find applet by name.
		*/
		public java.applet.Applet getApplet(String name) {
			Applet applet = (Applet)XPath.findFirstNode(owner.getOwnerDocument(), "xhtml://applet[@name='" + name + "']");
			return applet != null ? applet.applet : null;
		}

		public AppletContext getAppletContext() { return this; }
		public Enumeration getApplets() { return null; }

		public AudioClip getAudioClip(URL url) { return new AudioPlayer(url); }

		/**
		Return code base; defaults to "./" when no codebase attribute is set.
		*/
		public URL getCodeBase() {
			String codebase = owner.getAttribute("codebase");
			if(codebase == null) codebase = "./";
			else if(codebase.endsWith(".jar")
				 || codebase.endsWith(".zip")
				 || codebase.endsWith("//")) { }
			else {
				// append the separator
				codebase += "//";
			}

			return owner.getURL(codebase);
		}

		/**
		Return the location the applet class was loaded from.
		*/
		public URL getDocumentBase() {
			URL url = null;
			try {
				String   application = owner.applet.getClass().getName();
				String   store = application.substring(application.lastIndexOf('.')+1) + ".class";
				String   location = owner.applet.getClass().getResource(store).toString();
				url = new URL(location.substring(0, location.lastIndexOf('/')));
			}
			catch(MalformedURLException e) { Logger.log(this, e); }

			return url;
		}

		/**
		Use native toolkit to fetch image.
		*/
		public java.awt.Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }

		/**
		Try and find neighboring param element.
		*/
		public String getParameter(String name) {
			Element e = (Element)XPath.findFirstNode(owner, "xhtml:param[@name='" + name + "']");
			return e != null ? e.getAttribute("value") : null;
		}

		public boolean isActive() { return true; }

		public void setApplet(String className) {
			try {
				// create a class loader for the code base
				ClassLoader loader = new URLClassLoader(new URL[]{getCodeBase()});

				// strip a trailing '.class' suffix to get the class name
				if(className.endsWith(".class"))
					className = className.substring(0, className.length()-6);
				Class applet = loader.loadClass(className);
				owner.applet = (java.applet.Applet)applet.newInstance();

				// resize
				Dimension d = owner.getVis().getSize();
				owner.applet.setBounds(0, 0, d.width, d.height);
				owner.applet.setStub(this);
				add(owner.applet);
			}
			catch(Exception e) { Logger.log(this, e); }
		}

		/**
		Applet is taken down with the container when parent context becomes undisplayable.
		*/
		public void removeNotify() {
			if(isDisplayable()
			&& (owner.applet != null)) owner.applet.stop();
			super.removeNotify();
		}

		public void showDocument (URL url) { showDocument(url, null); }

		public void showDocument (URL url, String target) {
			// ignored
		}

		public void showStatus(String status) {
			// ignored
		}

		public void setStream(String key, java.io.InputStream stream) { /* ignored */ }
		public java.io.InputStream getStream(String key) { return null; }
		public java.util.Iterator getStreamKeys() { return java.util.Collections.emptyIterator(); }
	} // Render

	/**
	Overide standard vis creation for applet specific initialization.
	*/
	protected void makeVis() {
		super.vis = new Render(this);
		if(src != null)
			((Render)super.vis).setApplet(src);
	}

	/**
	Dial into setAttribute to catch applet specific attributes and handle them immediately.
	*/
	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
		String localName = getLocalName(qualifiedName);
		if(localName.equalsIgnoreCase("src")
		|| localName.equalsIgnoreCase("code")) {
			src = value;
			if(super.vis != null)
				((Render)super.vis).setApplet(src);
		}
		super.setAttributeNS(namespaceURI, localName, value);
	}

	/**
	Clone the element, keeping the applet source but not the applet instance.
	@param deep deep clone
	@return clone()
	*/
	public Node cloneNode(boolean deep) {
		Applet a = (Applet)super.cloneNode(deep);
		a.src = src;
		a.applet = null;
		return a;
	}
}
