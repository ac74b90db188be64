package org.tortator.core.packages;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.tortator.core.dom.XDocument;
import org.tortator.core.util.DOMUtils;

/**
 * What a package says of itself, read from its description:
 *
 * <pre>
 * &lt;package name="shell" version="1.0" uri="http://tortator.org/packages/shell"&gt;
 *   &lt;friendly-name&gt;Shell&lt;/friendly-name&gt;
 *   &lt;description&gt;The home screen&lt;/description&gt;
 *   &lt;vendor&gt;..&lt;/vendor&gt; &lt;maintainer name=".." email=".."/&gt; &lt;copyright year=".." holder=".."/&gt;
 *   &lt;service class="org.tortator.shell.Main" config="config.xml"/&gt;
 *   &lt;requires name="shell-lib" version="1.0"/&gt;   (that package, at this version or above)
 *   &lt;conflicts name="old-shell"/&gt;                 (that package must be uninstalled first)
 * &lt;/package&gt;
 * </pre>
 *
 * A package server adds archive="URL", where the package's archive can be fetched.
 */
public class PackageDescription {
	private final XDocument document;
	private final Element root;
	private String suggestedURL;
	private final Vector provides = new Vector();

	public PackageDescription(XDocument document) throws PackageDescriptionException {
		this.document = document;
		this.root = document.getDocumentElement();
		if (root == null || !"package".equals(root.getLocalName()))
			throw new PackageDescriptionException("not a package description: " + document);
		if (attribute(root, "name").length() == 0)
			throw new PackageDescriptionException("a package description names no package: " + document);
	}

	private static String attribute(Element e, String name) {
		String v = e == null ? null : e.getAttribute(name);
		return v == null ? "" : v;
	}

	Element child(String name) {
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getLocalName()))
				return (Element) n;
		return null;
	}

	Vector children(String name) {
		Vector found = new Vector();
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getLocalName()))
				found.addElement(n);
		return found;
	}

	private String text(String name) {
		Element e = child(name);
		return e == null ? "" : DOMUtils.getTextContent(e).trim();
	}

	public XDocument getDocument() {
		return document;
	}

	public String getName() {
		return attribute(root, "name");
	}

	public String getVersion() {
		return attribute(root, "version");
	}

	public String getPackageURI() {
		String uri = attribute(root, "uri");
		return uri.length() > 0 ? uri : getName() + "-" + getVersion();
	}

	public String getFriendlyName() {
		String name = text("friendly-name");
		return name.length() > 0 ? name : getName();
	}

	public String getTextDescription() {
		return text("description");
	}

	public String getVendor() {
		return text("vendor");
	}

	public String getMaintainerName() {
		return attribute(child("maintainer"), "name");
	}

	public String getMaintainerEmail() {
		return attribute(child("maintainer"), "email");
	}

	public String getCopyrightYear() {
		return attribute(child("copyright"), "year");
	}

	public String getCopyrightHolder() {
		return attribute(child("copyright"), "holder");
	}

	/**
	 * The description element, whose children describe the package; null when it has none.
	 */
	public Node getXHTMLDescription() {
		return child("description");
	}

	/**
	 * Finds the versions of this package above this one.
	 */
	public PackageQuery getUpgradeQuery() {
		return new PackageQuery().setName(getName()).setMinVersion(getVersion());
	}

	/**
	 * Notes that the package's archive can be read from the URL; searches then find it too.
	 */
	public void setSuggestedURL(String url) {
		suggestedURL = url;
		PackageManager.offer(this);
	}

	/**
	 * Where the package's archive can be read from, or null.
	 */
	public String getSuggestedURL() {
		String archive = attribute(root, "archive");
		return suggestedURL != null ? suggestedURL : archive.length() > 0 ? archive : null;
	}

	/**
	 * What the handlers of its sections say the installed package provides (Provisos).
	 */
	public Vector getProvides() {
		return provides;
	}

	public String toString() {
		return getName() + " " + getVersion();
	}
}
