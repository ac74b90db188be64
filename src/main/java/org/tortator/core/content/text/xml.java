package org.tortator.core.content.text;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import org.tortator.core.Constants;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.ContentType;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.IDocumentBuilder;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.DOMException;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.XMLWriter;
import org.tortator.display.dom.IEditableDocumentBuilder;
import org.tortator.display.dom.IViewableDocumentBuilder;
import org.tortator.display.dom.ViewElement;
import org.tortator.services.IIconResolver;

/**
 * The text/xml content handler: parses the content as an XML document and shows it as it is.
 * Its editing page holds the markup inside the document's XHTML body (else its root element) in
 * a text area, which save puts back. It gives no icons of its own; subclasses that name types
 * for "IconResolver" may.
 */
public class xml implements IDocumentBuilder, IViewableDocumentBuilder, IEditableDocumentBuilder, IIconResolver {

	public void init(Document config) {
	}

	public String[] getFunctionalities() {
		return new String[] { "contenthandler", "IconResolver" };
	}

	public String[] getInterfaces(String functionality) {
		if (functionality.equals("contenthandler"))
			return new String[] { IDocumentBuilder.INTERFACE, IViewableDocumentBuilder.INTERFACE, IEditableDocumentBuilder.INTERFACE };
		if (functionality.equals("IconResolver"))
			return new String[] { IIconResolver.INTERFACE };
		return null;
	}

	public String[] getFeatures(String functionality) {
		if (functionality.equals("contenthandler"))
			return new String[] { "mimetype", ContentType.XML_MIMETYPE, "extension", "xml" };
		return null;
	}

	public String[] getInformation() {
		return null;
	}

	public XDocument getDocument(ContentElement content) throws IOException {
		InputStream in = content.getInputStream();
		try {
			return DOMlet.create(in, content.getURL());
		} finally {
			in.close();
		}
	}

	public XDocument getViewableDocument(ContentElement content) throws IOException {
		return getDocument(content);
	}

	public XDocument getEditableDocument(ContentElement content) throws IOException {
		StringBuffer text = new StringBuffer();
		for (Node c = edited(getDocument(content)).getFirstChild(); c != null; c = c.getNextSibling())
			text.append(XMLWriter.getXML(c));
		XDocument page = DOMlet.create(("<html xmlns=\"" + Constants.XHTML_NS + "\"><body><textarea id=\"text\" rows=\"12\" cols=\"20\"/>"
			+ "</body></html>").toCharArray(), content.getURL());
		page.getElementById("text").appendChild(page.createTextNode(text.toString()));
		return page;
	}

	/**
	 * Puts the text of the editing page back into the document it was made from, as markup, or
	 * as plain text when it is not well formed.
	 */
	public void save(XDocument page) throws IOException {
		String text = ((java.awt.TextComponent) ((ViewElement) page.getElementById("text")).getVis()).getText();
		XDocument doc = getDocument(Stash.fetch(page.getURL()));
		Element edited = edited(doc);
		DOMUtils.removeChildNodes(edited);
		try {
			Node parsed = DOMlet.create(("<x xmlns=\"" + (edited.getNamespaceURI() == null ? "" : edited.getNamespaceURI()) + "\">" + text + "</x>").toCharArray(), "").getDocumentElement();
			for (Node c = parsed.getFirstChild(); c != null; c = c.getNextSibling())
				edited.appendChild(doc.importNode(c, true));
		} catch (DOMException e) {
			edited.appendChild(doc.createTextNode(text));
		}
		DocumentCache.putDocument(doc);
	}

	private static Element edited(XDocument doc) {
		NodeList body = doc.getElementsByTagNameNS(Constants.XHTML_NS, "body");
		return body.getLength() > 0 ? (Element) body.item(0) : doc.getDocumentElement();
	}

	public URL getIconURL(ContentElement content) throws IOException {
		return null;
	}

	public URL getIconURL(ContentType type) {
		return null;
	}
}
