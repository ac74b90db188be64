/*
 * Edits the category list of the bookmarks document held by the Bookmarks page it is built with,
 * sharing that page's dataDoc and currentCategory through mainPage. Each GET first copies the
 * names typed on screen into the category elements. It then applies any add, delete or revert
 * request, and finally redraws, saves, or hands the request back to the Bookmarks page, depending
 * on the path.
 */
package org.tortator.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.tortator.core.content.ContentCache;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.dom.XDocument;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.core.xpath.XPath;
import org.tortator.servlet.XoeServlet;

class Categories extends XoeServlet
{
	Bookmarks mainPage;

	public void init (Document config) throws Exception
	{
		super.init (config);
	}

	protected void doGet(HttpServletRequest request,
				HttpServletResponse response)
			throws ServletException, IOException
	{

		// Clearing the title makes the Bookmarks page rebuild its category list the next time it
		// draws, since it builds a title only while none is set.
		setTitleDocument (null);

		// Read through mainPage on every request, because a revert in either page replaces the
		// shared document.
		XDocument dataDoc = mainPage.dataDoc;
		Element root = dataDoc.getDocumentElement ();
		String path = request.getPathInfo ();
		Logger.log (this, "path = " + path);

		// save definitions before adding or deleting categories
		grabDataFromScreen (root);

		if (request.getParameter ("addnew") != null)
			root.appendChild (dataDoc.createElementNS (null, "category"));

		if (request.getParameter ("delete") != null)
		{
			// Only categories with no link children go; a category that has links stays even when
			// its name is empty.
			NodeList cats = XPath.findNodes (root, "category[ count(link) = 0 ]");
			for (int i = 0; i < cats.getLength(); i++)
				root.removeChild (cats.item (i));
			// A removed open category gives way to the last saved one, else the first.
			if (mainPage.currentCategory != null && mainPage.currentCategory.getParentNode () == null)
				mainPage.setCurrentCategory ();
		}

		if (request.getParameter ("revert") != null)
		{
			ContentCache.clear (dataDoc.getURL ().toString ());
			// The reloaded document is stored in mainPage so the Bookmarks page sees it too, and
			// the local copy is updated so the redraw or save below works on it.
			mainPage.dataDoc = DocumentCache.fetchDocument (dataDoc.getURL ());
			mainPage.setCurrentCategory ();
			dataDoc = mainPage.dataDoc;
		}

		if ("".equals (path) || "categories".equals (path) || "redraw".equals (path))
		{
			XDocument src = getRelativeDocument ("edit-categories.xhtml");
			DOMUtils.expandUsingRepeat (src, dataDoc, null);
			response.getWriter().print (src);
			createCallbacks ();
		}

		else if ("save".equals (path))
		{
			DocumentCache.putDocument (dataDoc);
		}

		else if ("bookmarks".equals (path))
		{
			mainPage.service (request, response);
		}

	} // doGet

	/**
	 * Matching is by position only: the i-th screen field of type category-name gives its value to
	 * the i-th category child, and the loop runs over the number of screen fields.
	 */
	void grabDataFromScreen (Element cats)
	{
		Document screen = getDisplayedDocument();
		if ((screen == null) || (cats == null)) return;

		NodeList names = XPath.findNodes (screen, "//*[@type = 'category-name']");
		NodeList cat = XPath.findNodes (cats, "category");

		int len = names.getLength ();
		for (int i = 0; i < len; i++)
			((Element) cat.item (i)). setAttributeNS (null, "name", ((Element) names.item(i)). getAttributeNS (null, "value"));
	}


	public Categories (Bookmarks mainPage)
	{
		super (mainPage);
		this.mainPage = mainPage;
	}
}
