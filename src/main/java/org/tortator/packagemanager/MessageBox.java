/*
 * Builds a message dialog from a deep copy of the message.xhtml template. It sets the summary and
 * message text, trims the template's "btn" elements to the number of labels and puts each label
 * into a button's name and onclick attributes. The caller's callback is registered under
 * "onclick".
 */
package org.tortator.packagemanager;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.Callback;
import org.tortator.core.dom.XDocument;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.display.dom.DocumentViewer;

public class MessageBox {

	private XDocument m_doc = null;
	private DocumentViewer m_viewer = null;
	private URL m_wd;

	public XDocument getDocument(){
		return m_doc;
	}

	public MessageBox (DocumentViewer dv, String msg, String [] buttons, Callback cb){
		// With no title, the summary is set to an empty string.
		this(dv,null,msg,buttons,cb);
	}

	public MessageBox (DocumentViewer dv, String title, String msg, String [] buttons, Callback cb){
		super();
		m_wd = Stash.getWorkingDirectory(InstalledPackageDetail.class);
		m_viewer = dv;
		try {
			m_doc = (XDocument) DocumentCache.fetchDocument(new URL(m_wd,"message.xhtml")).cloneNode(true);
		} catch (MalformedURLException e) {
			Logger.log(this, e);
		}

		DOMUtils.setTextContent(m_doc.getElementById("summary"),title == null ? "" : title);
		DOMUtils.setTextContent(m_doc.getElementById("message"),msg);
			
		NodeList nl = DOMUtils.getElementsById(m_doc,"btn");

		// drop the surplus buttons
		for (int i = 0; i < nl.getLength() - buttons.length; ++i) {
			Node button = nl.item(i);
			button.getParentNode().removeChild(button);
		}
		// Fetched again so that the indices below refer to the buttons left after removal.
		nl = DOMUtils.getElementsById(m_doc,"btn");
		for (int i = 0; i < buttons.length; ++i) {
			Element button = (Element) nl.item(i);
			// For example, labels {"OK"} give one button whose name and onclick are both "OK".
			button.setAttribute("name",buttons[i]); // tag
			button.setAttribute("onclick",buttons[i]);
		}
		m_doc.setCallback("onclick",cb);
	}
}
