package org.tortator.core.packages;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.tortator.core.content.Stash;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceFactory;
import org.tortator.core.util.Logger;

/**
 * An installed package: its description and the folder that holds it with its views and data.
 * A package of an archive (a .xoe: a zip of package.xml with the classes, views and data it
 * names) is kept in the stash's packages folder while it is installed, and loads its classes
 * from there.
 */
public class XoePackage {
	public static final String ARCHIVES = "stash:/packages/";
	private static final String DESCRIPTION = "package.xml";

	private URL url;
	private final PackageDescription description;
	private String source;
	private byte[] archive;
	private URL stored;
	private XoeClassLoader loader;
	private final Vector services = new Vector();
	private final Vector scripts = new Vector();

	/**
	 * The package whose description is at the given URL.
	 */
	public XoePackage(URL descriptionURL) throws PackageDescriptionException {
		this.url = descriptionURL;
		this.description = new PackageDescription(DOMlet.create(descriptionURL.toString()));
	}

	/**
	 * The package of the archive read from the stream, which came from the URL.
	 */
	public XoePackage(InputStream in, String url) throws IOException {
		try {
			this.archive = in.readAllBytes();
		} finally {
			in.close();
		}
		this.source = url;
		ZipInputStream zip = getZipInputStream();
		ZipEntry e;
		while ((e = zip.getNextEntry()) != null && !DESCRIPTION.equals(e.getName()))
			;
		if (e == null)
			throw new IOException(url + " holds no " + DESCRIPTION);
		try {
			this.description = new PackageDescription(DOMlet.create(zip, url));
		} catch (PackageDescriptionException x) {
			throw new IOException(x.getMessage());
		}
	}

	/**
	 * The archive's entries; null for a package that was not read from an archive.
	 */
	public ZipInputStream getZipInputStream() {
		return archive == null ? null : new ZipInputStream(new ByteArrayInputStream(archive));
	}

	/**
	 * Keeps the archive in the stash, where its classes and files are read from.
	 */
	void store() throws IOException {
		if (archive == null || loader != null)
			return;
		stored = new URL(ARCHIVES + getName() + "-" + description.getVersion() + ".xoe");
		if (!stored.toString().equals(source))
			Stash.put(Stash.getFactory().createContentElement(stored, archive));
		URL file = Stash.getFile(stored).toURI().toURL();
		url = new URL("jar:" + file + "!/" + DESCRIPTION);
		loader = new XoeClassLoader(file, this);
	}

	/**
	 * Removes the archive from the stash.
	 */
	void discard() {
		if (loader == null)
			return;
		try {
			loader.close();
			Stash.remove(stored);
		} catch (IOException e) {
			Logger.log(this, e);
		}
		loader = null;
	}

	private ClassLoader getClassLoader() {
		return loader != null ? loader : XoePackage.class.getClassLoader();
	}

	public PackageDescription getDescription() {
		return description;
	}

	public String getName() {
		return description.getName();
	}

	public String getPackageURI() {
		return description.getPackageURI();
	}

	/**
	 * The folder of the package's description, where its files lie.
	 */
	public URL getURL() {
		try {
			return new URL(url, ".");
		} catch (java.net.MalformedURLException e) {
			throw new InternalError(e.toString());
		}
	}

	/**
	 * Makes, configures and returns the services that the description names.
	 */
	IService[] startServices() throws Exception {
		Element root = description.getDocument().getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element) || !"service".equals(n.getLocalName()))
				continue;
			Element e = (Element) n;
			Class cls = Class.forName(e.getAttribute("class"), true, getClassLoader());
			java.lang.reflect.Constructor c = cls.getDeclaredConstructor();
			c.setAccessible(true);
			Object o = c.newInstance();
			IService service = o instanceof ServiceFactory ? ((ServiceFactory) o).newInstance() : (IService) o;
			String config = e.getAttribute("config");
			Document doc = config == null ? null : DOMlet.create(new URL(url, config).toString());
			services.addElement(service);
			service.init(doc);
		}
		IService[] result = new IService[services.size()];
		services.copyInto(result);
		return result;
	}

	IService[] getServices() {
		IService[] result = new IService[services.size()];
		services.copyInto(result);
		return result;
	}

	/**
	 * The namespaces of the description's sections (its elements in a namespace), each once.
	 */
	String[] getSections() {
		Vector found = new Vector();
		for (Node n = description.getDocument().getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNamespaceURI() != null && !found.contains(n.getNamespaceURI()))
				found.addElement(n.getNamespaceURI());
		String[] result = new String[found.size()];
		found.copyInto(result);
		return result;
	}

	/**
	 * Runs the install scripts that the description names with &lt;script class=".."/&gt;.
	 */
	void postInstall() throws Exception {
		Element root = description.getDocument().getDocumentElement();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && "script".equals(n.getLocalName())) {
				InstallScript script = (InstallScript) Class.forName(((Element) n).getAttribute("class"), true, getClassLoader())
					.getDeclaredConstructor().newInstance();
				scripts.addElement(script);
				script.postInstall();
			}
	}

	/**
	 * Runs the preUninstall of the install scripts that postInstall ran.
	 */
	void preUninstall() {
		for (int i = 0; i < scripts.size(); i++)
			((InstallScript) scripts.elementAt(i)).preUninstall();
	}

	/**
	 * The installed package that provides the class as a service, or null.
	 */
	public static XoePackage getPackage(Class cls) {
		XoePackage[] all = PackageManager.getPackages();
		for (int i = 0; i < all.length; i++)
			for (int j = 0; j < all[i].services.size(); j++)
				if (all[i].services.elementAt(j).getClass() == cls)
					return all[i];
		return null;
	}

	public String toString() {
		return description.toString();
	}
}
