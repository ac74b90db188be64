package org.tortator.core.packages;

import java.net.URL;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.tortator.core.dom.DOMlet;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceFactory;

/**
 * An installed package: its description and the folder that holds it with its views and data.
 */
public class XoePackage {
	private final URL url;
	private final PackageDescription description;
	private final Vector services = new Vector();
	private final Vector scripts = new Vector();

	/**
	 * The package whose description is at the given URL.
	 */
	public XoePackage(URL descriptionURL) throws PackageDescriptionException {
		this.url = descriptionURL;
		this.description = new PackageDescription(DOMlet.create(descriptionURL.toString()));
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
			Class cls = Class.forName(e.getAttribute("class"));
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
				InstallScript script = (InstallScript) Class.forName(((Element) n).getAttribute("class"))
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
