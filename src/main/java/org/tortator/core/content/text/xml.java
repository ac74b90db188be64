package org.tortator.core.content.text;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.w3c.dom.Document;

import org.tortator.core.content.ContentElement;
import org.tortator.core.content.ContentType;
import org.tortator.core.content.IDocumentBuilder;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.display.dom.IViewableDocumentBuilder;
import org.tortator.services.IIconResolver;

/**
 * The text/xml content handler: parses the content as an XML document and shows it as it is.
 * It gives no icons of its own; subclasses that name types for "IconResolver" may.
 */
public class xml implements IDocumentBuilder, IViewableDocumentBuilder, IIconResolver {
	public void init(Document config) {
	}

	public String[] getFunctionalities() {
		return new String[] { "contenthandler", "IconResolver" };
	}

	public String[] getInterfaces(String functionality) {
		if (functionality.equals("contenthandler"))
			return new String[] { IDocumentBuilder.INTERFACE, IViewableDocumentBuilder.INTERFACE };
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

	public URL getIconURL(ContentElement content) throws IOException {
		return null;
	}

	public URL getIconURL(ContentType type) {
		return null;
	}
}
