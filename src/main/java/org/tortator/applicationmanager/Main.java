/*
 * Serves documents of the xoe-config doctype in two ways, as a content handler and as an icon
 * resolver, announced through the functionality, interface and feature lookups. Both paths first
 * parse the content element with the document builder service of its content type. The handler
 * then finds the application service whose config feature equals the parsed document's URL and
 * returns that application's viewable document. The resolver instead turns the root element's icon
 * attribute into a URL.
 */
package org.tortator.applicationmanager;

import java.io.IOException;
import java.net.URL;

import org.w3c.dom.Document;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.ContentType;
import org.tortator.core.content.IDocumentBuilder;
import org.tortator.core.dom.XDocument;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.services.SimpleServiceQuery;
import org.tortator.core.util.Logger;
import org.tortator.display.dom.IViewable;
import org.tortator.display.dom.IViewableDocumentBuilder;
import org.tortator.services.IApplication;
import org.tortator.services.IIconResolver;

public class Main implements IViewableDocumentBuilder, IIconResolver {	
	public void init(Document data) {
	}

	public String[] getFunctionalities() {
		return new String[] {
				"contenthandler",
				"IconResolver"
		};
	}

	/**
	 * An unknown functionality yields null, and a null argument throws because equals is called on
	 * it.
	 */
	public String[] getInterfaces(String functionality) {
		if (functionality.equals("contenthandler"))
			return new String[] { IViewableDocumentBuilder.INTERFACE };
		else if (functionality.equals("IconResolver"))
			return new String[] { IIconResolver.INTERFACE };
		else
			return null;
	}

	public String[] getFeatures(String functionality) {

		// both functionalities handle documents of the xoe-config doctype
		if 
		(functionality.equals("contenthandler")
				||functionality.equals("IconResolver"))
			return new String[] {
								"doctypeNameNS",
								"http://tortator.org/ns/2001^xoe-config"
								};
		else
			return null;
	}

	public String[] getInformation() {
		return null;
	}

	/**
	 * Each failed step (no builder, no document, no URL, no matching application) is logged and
	 * gives null, so callers must handle null.
	 */
	public XDocument getViewableDocument(ContentElement contentElement) throws IOException {
		IDocumentBuilder db = (IDocumentBuilder) contentElement.getType().getService(IDocumentBuilder.INTERFACE);
		if (db == null) {
			Logger.log(this, "getViewableDocumentBuilder: no document builder found for type "+contentElement.getType());
			return null;
		}
		XDocument doc = db.getDocument(contentElement);	
		if (doc == null) {
			Logger.log(this, "getViewableDocumentBuilder: document builder returned null for "+contentElement.getURL());
			return null;
		}
		URL url = doc.getURL();
		if (url == null) {
			Logger.log(this, "getViewableDocumentBuilder: xoe-config with null url for "+contentElement.getURL());
			return null;
		}
		
		try
		{
			SimpleServiceQuery query = 
				new SimpleServiceQuery("application", IApplication.INTERFACE);
			// The document URL string is the match key, so only an application registered with
			// exactly that config URL is found.
			query.addFeature("config", url.toString());
	
			IViewable appl = (IApplication) ServiceLocator.findService(query);
			if (appl!=null)
			{
				Logger.log(this, "launching: "+url.toString());			
				return appl.getViewableDocument();
			}		
		}
		catch(Exception e) {
			Logger.log(this, e);
		}
				
		return null;
	}
	public URL getIconURL(ContentElement contentElement) throws IOException
	{
		IDocumentBuilder db = (IDocumentBuilder) contentElement.getType().getService(IDocumentBuilder.INTERFACE);
		if (db == null) {
			Logger.log(this, "getDocumentBuilder: no service found for type "+contentElement.getType());
			return null;
		}

		Document doc = db.getDocument(contentElement);
		if (doc == null) {
			Logger.log(this, "getIconURL: document builder returned null for "+contentElement.getURL());
			return null;
		}
		String spec = doc.getDocumentElement().getAttribute("icon");
		// DOM returns an empty string for a missing attribute
		if (spec == null || spec.length() == 0) {
			Logger.log(this, "no icon attr on "+contentElement.getURL());
			return null;
		}
		// A relative spec resolves against the content URL: "img/a.png" on a base ending
		// "/apps/x.xml" gives ".../apps/img/a.png". A malformed spec throws MalformedURLException,
		// which is an IOException.
		return new URL(contentElement.getURL(), spec);
	}
	/**
	 * Lookup by content type alone is not supported and always returns null.
	 */
	public URL getIconURL(ContentType resType) {
		return null;
	}

}
