/*
 * Runs a small web browser inside a DocumentViewer element of index.xhtml and drives it from
 * title-bar commands. The first GET loads the index and title templates and attaches two callbacks
 * to the viewer, so link clicks reach webcallback and form submissions reach formcallback. Both
 * end in webClick or a direct POST. webClick normalises an address, reuses the shown document for
 * an anchor in the same page, otherwise fetches through the IURLViewer service, and records each
 * step in the history service. The home page is kept in a user config document in the stash,
 * created from config.xml when missing, and changed by the settings commands.
 */
package org.tortator.web;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.tortator.core.content.ContentCache;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.ContentType;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.Callback;
import org.tortator.core.dom.XDocument;
import org.tortator.core.dom.XElement;
import org.tortator.core.dom.XNode;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.core.util.XMLWriter;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.display.dom.IEditableDocumentBuilder;
import org.tortator.display.dom.ImageFactory;
import org.tortator.display.dom.xhtml.Form;
import org.tortator.services.IHistory;
import org.tortator.services.IURLViewer;
import org.tortator.servlet.XoeServlet;

public class Main extends XoeServlet
{

	/**
	 * Fetches and parses pages into documents; init fails when no implementor is found.
	 */
	private IURLViewer viewer;
	private DocumentViewer page;
	private Element addr;
	private IHistory history;
	private String homepage;
	private String currentPage;

	private XDocument index = null;
	private XDocument normalTitle;
	private XDocument fullScreenTitle;

	private Callback webcallback;
	private Callback formcallback;

	/**
	 * Thread running webClick, set for the length of a load, so stopLoading called from another
	 * request can interrupt it.
	 */
	private Thread updatingThread;


	public void init (ServletConfig config) throws ServletException
	{
		viewer = (IURLViewer) ServiceLocator.findImplementor(IURLViewer.INTERFACE);

		if (viewer == null)
			throw new ServletException ("no web browser service found");

		super.init (config);
		// Until the saved settings override it, the home page is the bookmarks file in the data
		// directory, copied there from the bundled default on first use.
		homepage = getDataDir() + "default.bookmarks";

		try
		{
			ContentElement element = Stash.fetch (homepage);
			if (element == null)
			{
				XDocument doc = getRelativeDocument ("default.bookmarks");
				doc.setURL (new URL (homepage));
				DocumentCache.putDocument (doc);
			}
		}
		catch (Exception e)
		{
			Logger.log (this, e);
		}
		// The home page that the settings saved.
		XElement saved = getLocalUserConfig ();
		// getLocalUserConfig returns null only when writing a fresh copy fails; otherwise the
		// saved homepage text, trimmed of surrounding whitespace, replaces the bookmarks file.
		if (saved != null)
			homepage = XPath.findString (saved, "homepage").trim ();
	}


        protected void doGet (HttpServletRequest request,
                HttpServletResponse response)
        	throws ServletException, IOException
	{
		String path = request.getPathInfo ();
		Logger.log (this, "path = " + path);
		
		// The templates and viewer are set up on the first GET; the callbacks attached here
		// already exist because the constructor builds them.
		if (index == null)
		{
			index = getRelativeDocument ("index.xhtml");
			normalTitle = getRelativeDocument ("title.xhtml");
			fullScreenTitle = getRelativeDocument ("title-fullscreen.xhtml");
			addr = normalTitle.getElementById ("addr");
			XNode p = (XNode) index.getElementById ("page");
			p.setCallback ("href", webcallback);
			p.setCallback ("action", formcallback);
			page = (DocumentViewer) p;
			history = (IHistory) ServiceLocator.findService (XoeServlet.historyServiceQuery);
			history.trackHistory (page, false);
		}


		// Main page
		if ("".equals (path))
		{
			// The home page is loaded into the viewer before the index is printed, so the first
			// screen already shows it.
			webClick (homepage);
			response.setContentType ("text/html");
			response.getWriter().print (index);
			setTitleDocument (normalTitle);
		}

		// load a Web page
		else if ("load".equals (path))
		{
			webClick (request.getParameter ("addr"));
			// currentPage records only addresses typed into the address field; set_current_page
			// uses it.
			currentPage = request.getParameter ("addr");
		}

		// one of the buttons was used
		else if ("buttons". equals (path))
		{
			String cmd = request.getParameter ("cmd");
			Logger.log (this, "path = " + cmd);

			if ("back".equals (cmd))
			{
				history.back (page);
				// After history moves the viewer, the address field is set to the URL it now
				// shows.
				addr.setAttribute ("value", page.getURL (). toString ());
			}

			else if ("forward".equals (cmd))
			{
				history.forward (page);
				addr.setAttribute ("value", page.getURL (). toString ());
			}

			else if ("stop".equals (cmd))
				stopLoading ();

			else if ("home".equals (cmd))
				webClick (homepage);

			else if ("edit".equals (cmd))
			{
				// A relative addr is resolved against the shown page's URL; with no addr the shown
				// page itself is edited.
				String target = request.getParameter ("addr");
				System.err.println("IN EDIT: addr parameter = [" + target + "]");
				if (target != null)
					edit (new URL (getCurrentURL (), target));
				else
					edit (getCurrentURL());
			}

			else if ("settings".equals (cmd))
			{
				XDocument options = getRelativeDocument ("options.xhtml");
				DOMUtils.expandUsingXPathAttributes (options, getLocalUserConfig (), null);
				addr.setAttribute ("value", options.getURL(). toString());
				System.err.println("OPTIONS URL: [" + options.getURL().toString() + "]");
				history.forward (page, options, options.getURL());
			}

			else if ("set_current_page".equals (cmd))
			{
				// Writes the last typed address into the homepage element and saves the config;
				// when nothing was typed yet, the existing homepage is written back. The options
				// page is then rebuilt and pushed so it shows the new value.
				XDocument doc = (XDocument) getLocalUserConfig (). getOwnerDocument ();
				Node t = XPath.findFirstNode (doc, "//homepage");
				if (currentPage != null)
					homepage = currentPage;
				DOMUtils.setTextContent (t, homepage);
				saveLocalUserConfig (doc);

				XDocument options = getRelativeDocument ("options.xhtml");
				DOMUtils.expandUsingXPathAttributes (options, getLocalUserConfig (), null);
				addr.setAttribute ("value", options.getURL(). toString());
				history.forward (page, options, options.getURL());
			}

			else if ("set_default_page".equals (cmd))
			{
				XDocument doc = (XDocument) getLocalUserConfig (). getOwnerDocument ();
				// The default element holds the fallback home page; its trimmed text replaces both
				// the stored and the in-memory homepage.
				String defaultPage = XPath.findFirstNode (doc, "//default/text()").getNodeValue().trim();
				Node t = XPath.findFirstNode (doc, "//homepage");
				DOMUtils.setTextContent (t, defaultPage);
				saveLocalUserConfig (doc);
				homepage = defaultPage;

				XDocument options = getRelativeDocument ("options.xhtml");
				DOMUtils.expandUsingXPathAttributes (options, getLocalUserConfig (), null);
				addr.setAttribute ("value", options.getURL(). toString());
				history.forward (page, options, options.getURL());

			}
			else if ("zoom".equals (cmd))
				setTitleDocument (fullScreenTitle);

			else if ("normal".equals (cmd))
				setTitleDocument (normalTitle);
			else if ("reload".equals (cmd))
			{
				// The anchor is stripped so the cache entry for the page itself is cleared; the
				// fetched page is then shown under the URL the viewer already shows.
				XDocument doc = (XDocument) page.getDocument();
				if (doc != null)
				{
					URL u = doc.getURL();
					if (u != null)
					{
						String us = u.toString();
						int p = us.lastIndexOf('#');
						String pageAddress = (p > -1) ? us.substring(0,p) : us;
						ContentCache.clear(pageAddress);
						XDocument x = viewer.getPage(pageAddress);
						page.setDocument(x, page.getURL());
					}
				}
			}
			else
				Logger.log (this, " *** NOT IMPLEMENTED ***");
		}

	}

        private void webClick (String src)
        {
                updatingThread = Thread.currentThread();
                XDocument doc = (XDocument) page.getDocument();
                XDocument newDoc = null;
                URL url = null;

                // make into a legal URL: "host" or "host:8080/page" is taken as http

                if (src.indexOf(':') == -1 || src.matches ("[^/]*:[0-9].*"))
                        src = "http://" + src;

		// strip the anchor to get the page address

		String srcPage = null;

		int p = src.lastIndexOf('#');
		if (p > -1)
			srcPage = src.substring (0,p);
		else
			srcPage = src;


                try
                {

                        // url keeps the anchor so the history entry and address field show the
                        // full address.
                        url = new URL(src);

			// internally jumping to an anchor in the same page

                        if (doc != null && doc.getURL() != null && srcPage.equalsIgnoreCase(doc.getURL().toString()))
			{
                                // Same page: nothing is fetched, and the shown document is pushed
                                // again under the anchored URL.
                                newDoc = doc;
				history.forward (page, newDoc, url);
				addr.setAttribute ("value", src);
			}

			// need to load the page

                        if (newDoc == null)
                        {

				// Fetched by page address, without the anchor.
				newDoc = viewer.getPage (srcPage);
				
				if (newDoc != null)
				{
					// in case we have been redirected

					if (!newDoc.getURL().toString().equalsIgnoreCase(srcPage))
						url = newDoc.getURL();

					// When the fetched document reports a URL other than the one asked for, as
					// after a redirect, that URL has replaced url, so history and the address
					// field show the final address without the anchor.
					history.forward (page, newDoc, url);
					addr.setAttribute ("value", url.toString());
				}

                        }

                }
                catch (MalformedURLException e)
                {
                        Logger.log (this, e);
                }
                catch (IOException e)
                {
			// newDoc may still be null here: the page is left empty.
			page.setDocument (newDoc);

                        Logger.log (this, "webClick: src = " + src);
                        Logger.log (this, e);
                }

                // Cleared after a load or a caught failure, so a later stopLoading does not
                // interrupt this thread.
                updatingThread = null;

        }

	private URL getCurrentURL ()
	{
		XDocument doc = (XDocument) page.getDocument ();
		return doc.getURL ();
	}

	/**
	 * Picks the editable builder registered for the content's type, falling back to the text/xml
	 * one. The result is shown and pushed into history with no URL.
	 */
	private void edit (URL url)
	{
		if (url == null)
		{
			Logger.log (this, "last.getURL () = null");
			return;
		}

		String src = url.toString ();
		Logger.log (this, src);
		ContentElement ce;

		try
		{
			// An address without a scheme is taken as a source relative to this servlet.
			if (src.indexOf(':') == -1)
				src = getRelativeSrc (src);

			ce = ContentCache.fetch (new URL (src));
			ContentType ct = ce.getType ();
			Logger.log (this, ct);

			IEditableDocumentBuilder edb  = (IEditableDocumentBuilder) ct.getService(IEditableDocumentBuilder.INTERFACE);
			if (edb == null)
			{
				edb  = (IEditableDocumentBuilder) new ContentType("text/xml"). getService(IEditableDocumentBuilder.INTERFACE);
				Logger.log (this, "no editable document builder service found for " + src);
			}

			XDocument doc = edb.getEditableDocument (ce);
			page.setDocument (doc);
			history.forward (page, page.getDocument (), null);
		}

		catch (IOException e)
		{
			Logger.log (this, "webClick: src = " + src);
			Logger.log (this, e);
		}

	}


	/**
	 * Interrupts only a load running on another thread; image loading is stopped in every case.
	 */
	public void stopLoading ()
	{
		if (updatingThread != null)
		if (updatingThread != Thread.currentThread ())
			updatingThread.interrupt();
		ImageFactory.stop ();
	}


	/**
	 * Returns the config element of the stashed user config. When that is missing, the bundled
	 * config.xml is written to the stash and its root returned; a failed write returns null.
	 */
	private XElement getLocalUserConfig ()
	{
		XDocument uc = DocumentCache.fetchDocument ("stash:/home/default/data/tvt-web/userConfig.xml");
		XElement config = null;

		if (uc != null)
			config = (XElement) XPath.findFirstNode (uc, "config");

		if (config == null)
		{
			XDocument defaultUC = DocumentCache.fetchDocument (getRelativeSrc ("config.xml"));
			XElement documentElement  = (XElement) defaultUC.getDocumentElement();

			// save the config file for the next time

			// create the save location
			try
			{
				URL sc = new URL ("stash:/home/default/data/tvt-web/userConfig.xml");
				String suc = XMLWriter.getXML(documentElement);
				Stash.put (Stash.getFactory().createContentElement(sc, suc.getBytes ()));
			} catch (IOException e)
			{
				Logger.log (this, e.toString());
				return null;
			}

			return documentElement;
		}

		return config;
	}


	private void saveLocalUserConfig (XDocument doc) throws IOException, MalformedURLException
	{
		URL sc = new URL ("stash:/home/default/data/tvt-web/userConfig.xml");
		String suc = XMLWriter.getXML(doc);
		Stash.put (Stash.getFactory().createContentElement (sc, suc.getBytes ()));
	}

	/**
	 * The callbacks are built once here and refer to this servlet's fields, so every page shown in
	 * the viewer shares them.
	 */
	public Main ()
	{
		webcallback = new Callback ()
		{
                        public void invoke (Node n, Object payload)
                        {
				Logger.log (this, "invoke: webcallback");
                                try
                                {
					stopLoading();

					String d = ((XDocument) n.getOwnerDocument()).getURL().toString();
					String p = (String) payload;

					String dp = d.substring (0, d.indexOf(":"));

					// a different protocol is loaded as is, anything else is resolved against the current page

					int ind = p.indexOf (":");
					if (ind > -1 && !p.substring (0,ind).equals (dp))
					{
						webClick (p);
					} else
					{
						webClick (new URL (((XDocument) n.getOwnerDocument()).getURL(), p).toString());
					}
                                } catch (MalformedURLException e)
                                {
                                        Logger.log (this, e);
                                }
                        }
                };

		formcallback = new Callback ()
		{
                        public void invoke (Node n, Object payload)
                        {
				Logger.log (this, "invoke: formcallback");
				Logger.log (this, "node = " + n);
				Logger.log (this, "payload = " + payload);

				// Anything but a form whose method is POST is handed to webcallback, which treats
				// the payload as a link.
				if (!(n instanceof Form && "POST".equalsIgnoreCase (((Form) n).getAttributeNS(null,"method"))))
					webcallback.invoke (n, payload);

				else	/* POST forms are submitted here, others go through webcallback */
				try
				{
					stopLoading();
					String purl = (String) payload;
					String query = "";
					// The part after '?' becomes the body. "/post?a=1" posts to "/post" with
					// body "a=1".
					int q = purl.indexOf ('?');
					if (q != -1)
					{
						query = purl.substring (q + 1);
						purl = purl.substring (0, q);
					}

					URL nu = new URL (((XDocument) n.getOwnerDocument()).getURL (), purl);
					URLConnection uc = nu.openConnection ();
					((HttpURLConnection) uc).setRequestMethod ("POST");
					uc.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
					uc.setDoOutput (true);
					// The query string becomes the request body, encoded with the platform default
					// charset.
					uc.getOutputStream().write (query.getBytes());

					// The response is wrapped as content under the target URL, parsed by the
					// viewer and shown directly, without a history entry.
					ContentElement content = ContentCache.getFactory().createContentElement (nu, uc.getInputStream());
					XDocument ndoc = (XDocument) viewer.getPage (content);
					page.setDocument (ndoc, nu);

				} catch (MalformedURLException e)
				{
					Logger.log (this, e);
				} catch (IOException e1)
				{
					Logger.log (this, e1);
				}
                        }
                };

	}
}
