/*
 * Acts both as the package selector service and as the content handler for ".xoe" files of type
 * application/x-xoe. Given package content, it parses the package and searches for the same name
 * and version. It shows the results inside the embedded viewer of a frame.xhtml copy, and
 * registers success and failure callbacks. These callbacks replace the frame content with a
 * message box whose OK button returns to the index page. The frame document is kept in m_doc, and
 * the callbacks read the frame through that field when they run, so a later showSearchResults call
 * changes which frame earlier callbacks update.
 */
package org.tortator.packagemanager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.tortator.core.Constants;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.Callback;
import org.tortator.core.dom.XDocument;
import org.tortator.core.packages.InstallOption;
import org.tortator.core.packages.PackageDescription;
import org.tortator.core.packages.PackageManager;
import org.tortator.core.packages.PackageQuery;
import org.tortator.core.packages.SearchResults;
import org.tortator.core.packages.XoePackage;
import org.tortator.core.util.Logger;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.display.dom.IViewableDocumentBuilder;
import org.tortator.services.IPackageSelector;

public class PackageSelector implements IPackageSelector, IViewableDocumentBuilder, Constants {
	XDocument m_doc = null;

	/**
	 * Shows the index page in its viewer on every invocation, ignoring the node and value it is
	 * given.
	 */
	class CallbackHelper implements Callback {
		DocumentViewer m_dv;

		public void invoke (Node n, Object o) {
			try {
				m_dv.setDocument(DocumentCache.fetchDocument(new URL(Stash.getWorkingDirectory(InstalledPackageDetail.class),"index.xhtml")));
			} catch (MalformedURLException e) {
				Logger.log(this, e);
			}
		}
		CallbackHelper (DocumentViewer dv){
			super();
			m_dv = dv;
		}
	}

	/**
	 * Uses the same template directory as the other package manager pages.
	 */
	private URL m_wd = Stash.getWorkingDirectory(InstalledPackageDetail.class);

	/** Shows the given search results inside a frame document. */
	public Document showSearchResults (String message, String title, SearchResults results) {
		try {
			m_doc = (XDocument) DocumentCache.fetchDocument(new URL(m_wd,"frame.xhtml")).cloneNode(true);
		} catch (MalformedURLException e) {
			Logger.log(this, e);
		}
		// The frame element is itself a DocumentViewer, and the results page is given the frame as
		// its viewer so its navigation stays inside the frame.
		DocumentViewer frame = (DocumentViewer) m_doc.getElementById("frame");
		frame.setDocument((new QueryResultsPage(frame,results)).getDocument());
		return m_doc;
	}

	public Document upgradePackage (String name, String version, InstallOption [] options) {
		return null;
	}

	public XDocument getViewableDocument (ContentElement ce){
		try {
			// Parses the package from the content stream, with the content URL as its location.
			XoePackage pkg = new XoePackage(ce.getInputStream(),ce.getURL().toString());
			PackageDescription pd = pkg.getDescription();
			// Records where the package came from on its description.
			pd.setSuggestedURL(ce.getURL().toString());

			// Searches for the package's exact name and version.
			SearchResults results = PackageManager.search( 
				(new PackageQuery())
				.setName(pd.getName())
				.setVersion(pd.getVersion())
			);
			
			XDocument doc;
			// The cast holds because showSearchResults returns m_doc, an XDocument.
			doc = (XDocument) showSearchResults("Install "+ pd.getPackageURI() + "?", null, results);
			
			doc.setCallback("success",new Callback() {
					public void invoke (Node n, Object o) {
						DocumentViewer frame = (DocumentViewer) m_doc.getElementById("frame");

						// The callback value goes into the text, so "foo" gives "Successfully
						// installed foo".
						String msg = "Successfully installed " + o;
						String [] b = {"OK"};

						frame.setDocument((new MessageBox(frame,"Success",msg,b, new CallbackHelper (frame))).getDocument());
					}
			});
			doc.setCallback("failure",new Callback() {
					public void invoke (Node n, Object o) {
						DocumentViewer frame = (DocumentViewer) m_doc.getElementById("frame");

						String msg = "Failed to install " + o;
						String [] b = {"OK"};
						
						frame.setDocument((new MessageBox(frame,"Failure",msg,b, new CallbackHelper (frame))).getDocument());
					}
			});
			return doc;
		} catch (IOException e) {
			Logger.log(this, e);
		}
		return null;
	}


	/** Ignores <code>doc</code>. */
	public void init (Document doc) {}


	public String[] getFunctionalities () {
		// getInterfaces and getFeatures match on these same two strings.
		return new String [] {"PackageSelector", "contenthandler"};
	}

	public String[] getInterfaces (String functionality){
		if (functionality.equals("PackageSelector")){
			return new String [] {IPackageSelector.INTERFACE};
		} else if (functionality.equals("contenthandler")) {
			return new String [] {IViewableDocumentBuilder.INTERFACE};
		} else {
			return new String [0];
		}
	}

	public String[] getFeatures (String functionality){
		if (functionality.equals("contenthandler")) {
			// The strings are read in pairs: "extension" with "xoe", and "mimetype" with
			// "application/x-xoe".
			return new String [] {
				"extension", "xoe",
				"mimetype", "application/x-xoe"
			};
		} else {
			// Any other functionality, including "PackageSelector", has no features.
			return new String [0];
		}
	}

	public String[] getInformation (){
		return new String [0];
	}
}
