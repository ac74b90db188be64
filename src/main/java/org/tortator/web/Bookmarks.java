package org.tortator.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.tortator.core.content.ContentCache;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.ContentType;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.IDocumentBuilder;
import org.tortator.core.dom.XDocument;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.IEditableDocumentBuilder;
import org.tortator.display.dom.IViewableDocumentBuilder;
import org.tortator.servlet.XoeServlet;

/**
 * Serves as content handler and editing servlet for bookmarks files. The dataDoc and
 * currentCategory fields hold the state of one editing session.
 */
class Bookmarks extends XoeServlet implements IViewableDocumentBuilder, IDocumentBuilder, IEditableDocumentBuilder
{

	public final static String BOOKMARKS_PREFIX = "bookmarks";
	public final static String BOOKMARKS_NS = "http://tortator.org/ns/bookmarks/2001";

	public final static String DOCTYPE_NAME = BOOKMARKS_PREFIX;
	public final static String DOCTYPE_NAME_NS = BOOKMARKS_NS + "^" + DOCTYPE_NAME;

	XDocument dataDoc;
	Element currentCategory;
	XoeServlet categoriesPage;


	public XDocument getDocument (ContentElement ce) throws IOException
	{
		ContentType ct = new ContentType("text/xml");
		// Parsing goes to whatever builder is registered for text/xml. When none is registered,
		// callers get null.
		IDocumentBuilder xmldb  = (IDocumentBuilder) ct.getService(IDocumentBuilder.INTERFACE);

		if (xmldb != null)
			return xmldb.getDocument(ce);
		else
		{
			Logger.log (this, "No IDocumentBuilder for text/xml!!");
			return null;
		}
	}

	public XDocument getViewableDocument (ContentElement ce) throws IOException
	{
		XDocument doc = getDocument(ce);
		// The page is the bookmarks.xhtml template expanded against the data, then given the
		// file's URL so it reports the bookmarks address.
		XDocument src = getRelativeDocument ("bookmarks.xhtml");
		DOMUtils.expandUsingRepeat (src, doc, null);
		src.setURL (ce.getURL ());

		return src;
	}

	public XDocument getEditableDocument (ContentElement ce) throws IOException
	{
		// A fresh instance holds dataDoc and the current category for this editing session, so
		// this handler instance keeps neither.
		Bookmarks b = new Bookmarks ();
		b.dataDoc = getDocument(ce);
		b.setCurrentCategory ();
		return b.getViewableDocument ();
	}

	public void save (XDocument doc)
	{
	}


	public void init (Document config) throws Exception
	{
		super.init (config);
	}

	/**
	 *	Bookmarks plays two roles: content handler for bookmarks files,
	 *		and servlet for displaying and editing them.
	 */

	protected String[] getServletFunctionalities ()
	{
		return new String[] {"contenthandler"};
	}

	protected String[] getServletInterfaces (String functionality)
	{
		if (functionality.equals ("contenthandler"))
			return new String[] {IViewableDocumentBuilder.INTERFACE,
						IDocumentBuilder.INTERFACE,
						IEditableDocumentBuilder.INTERFACE};
		else
			return null;
	}

	protected String[] getServletFeatures (String functionality)
	{
		if (functionality.equals ("contenthandler"))
			return new String[] {"doctypeNameNS", DOCTYPE_NAME_NS,
						"extension", "bookmarks"};
		else
			return null;
	}


	void grabDataFromScreen ()
	{
		Document screen = getDisplayedDocument();
		// Does nothing when no page is shown or no category is selected.
		if ((screen == null) || (currentCategory == null)) return;

		NodeList names = XPath.findNodes (screen, "//*[@id = 'name']");
		NodeList urls = XPath.findNodes (screen, "//*[@id = 'url']");

		// Screen fields are matched to links by position: the i-th name and url fields go to the
		// i-th link. The displayed order must follow the child order of the links, and the number
		// of name fields bounds the loop.
		NodeList links = XPath.findNodes (currentCategory, "link");

		int len = names.getLength ();
		for (int i = 0; i < len; i++)
		{
			Element l = (Element) links.item (i);
			l.setAttributeNS (null, "url", ((Element) urls.item (i)). getAttributeNS (null, "value"));
			DOMUtils.setTextContent (l, ((Element) names.item (i)). getAttributeNS (null, "value"));
		}
	}

	// quote a value as an XPath string literal, using double quotes when it contains an apostrophe
	static String xpathLiteral (String value)
	{
		// The value goes in double quotes only when it holds an apostrophe and no double quote.
		// "O'Neil" becomes "O'Neil" in double quotes; "a" becomes 'a'.
		if (value != null && value.indexOf ('\'') != -1 && value.indexOf ('"') == -1)
			return "\"" + value + "\"";
		return "'" + value + "'";
	}

	Element getCategoryNode (String name)
	{
		// Categories are children of the root element. With duplicate names, the first match wins.
		return (Element) XPath.findFirstNode (dataDoc, "*/category[@name = " + xpathLiteral (name) + "]");
	}


	void setCurrentCategory ()
	{
		// The lastcategory text records which category was open at the last save; when it names
		// none there is (renamed or deleted since), the first category is opened.
		currentCategory = getCategoryNode (XPath.findString (dataDoc, "//lastcategory"));
		if (currentCategory == null)
			currentCategory = (Element) XPath.findFirstNode (dataDoc, "*/category");
	}

	String getCurrentCategoryName ()
	{
		return currentCategory.getAttributeNS (null, "name");
	}

	protected void doGet (HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{

		String path = request.getPathInfo ();
		Logger.log (this, "path = " + path);
		// Screen edits are copied into dataDoc before any command runs, so add, delete and save
		// see them.
		grabDataFromScreen ();


		// get current category, if specified

		String cat = request.getParameter ("category");

		if (cat != null)
			currentCategory = getCategoryNode (cat);

		// add a link, if requested

		if (request.getParameter ("addnew") != null)
		{
			currentCategory.appendChild (dataDoc.createElementNS (null, "link"));
		}

		// delete all empty links, if requested

		if (request.getParameter ("delete") != null)
		{
			// A link counts as empty when it has no text or no url, or either one is an empty
			// string.
			NodeList links = XPath.findNodes (currentCategory, "link[ count(text ()) = 0 or text () = '' or count (@url) = 0 or @url= '']");

			for (int i = 0; i < links.getLength(); i++)
				currentCategory.removeChild (links.item (i));
		}

		// revert to original document, if requested

		if (request.getParameter ("revert") != null)
		{
			// Revert reads the file again (the document kept for its URL may be this one, edited
			// since) and reselects the category stored in lastcategory, dropping the in-memory
			// selection; the title is built again to show that category.
			ContentCache.clear (dataDoc.getURL ().toString ());
			dataDoc = DocumentCache.fetchDocument (dataDoc.getURL ());
			setCurrentCategory ();
			setTitleDocument (null);
		}


		if ("".equals (path) || "redraw".equals (path) || "bookmarks".equals (path))
		{
			// The title is built only while none is set. Categories and revert clear it, so
			// returning from there rebuilds the category list.
			if (getTitleDocument () == null)
			{
				XDocument src = getRelativeDocument ("edit-bookmarks-title.xhtml");
				DOMUtils.expandUsingRepeat (src, dataDoc, null);

				String curCatName = getCurrentCategoryName ();
				Node curCat = XPath.findFirstNode (src, "//xhtml:option[text () = " + xpathLiteral (curCatName) + "]");
				if (curCat != null)
					((Element) curCat). setAttribute ("selected", "selected");

				setTitleDocument (src);
			}

			XDocument src = getRelativeDocument ("edit-bookmarks.xhtml");

			DOMUtils.expandUsingRepeat (src, currentCategory, null);

			response.getWriter().print (src);

			createCallbacks ();

		}

		else if ("save".equals (path))
		{
			Node lcat = XPath.findFirstNode (dataDoc, "//lastcategory");
			// Storing the current category lets the next open return to it.
			DOMUtils.setTextContent (lcat, getCurrentCategoryName ());

			DocumentCache.putDocument (dataDoc);
		}

		else if ("categories".equals (path))
		{
			try
			{
				if (categoriesPage == null)
				{
					// Created once on first use, sharing this instance as its main page.
					categoriesPage = new Categories (this);
					categoriesPage.init ((Document) null);
				}
				categoriesPage.service (request, response);
			} catch (Exception e)
			{
				Logger.log (this, e);
			}
		}
	} // doGet

} // Bookmarks
