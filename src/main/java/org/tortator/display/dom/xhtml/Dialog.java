package org.tortator.display.dom.xhtml;

import java.awt.BorderLayout;
import java.awt.Dimension;

import org.w3c.dom.Node;
import org.tortator.core.device.IScreen;
import org.tortator.core.dom.Callback;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.core.services.ServiceLocator;
import org.tortator.display.dom.Render;

/**
A simple XHTML dialog box that takes html code; on pre-display it will size the dialog box according to the
preferred size.
*/
public class Dialog extends java.awt.Dialog {
	private static final int percent = 80;

	private Render render;
	private String trigger;

	private boolean modal;

	/**
	Execute as thread (non-modal) or just show as usually.
	*/
	public void setVisible(boolean visible) {
		if(modal || !visible || isVisible())
			super.setVisible(visible);
		else new Thread() {
			public void run() { show(); }
		}.start();
	}

	/**
	Write markup as this dialog's document and connect the callback,
	which will set the trigger attribute.
	@param	markup iframe markup to write to this dialog
	*/
	public void write(String markup) {
		// create DOMlet from markup and connect callback
		DOMlet page = DOMlet.create(markup.toCharArray(), "");
		page.setCallback("action", callback);

		setDocument(page);
	}

	/**
	Set the document's data and display it.
	@param	document
	*/
	public void setDocument(XDocument document) {
		render.setDocument(document);
	}

	/**
	Get the document
	@return document
	*/
	public XDocument getDocument() { return render.getDocument(); }

	/**
	Return the trigger value
	@return	the anser action
	*/
	public String getAnswer() { return trigger; }

	/**
	Display a message with user acknowledge
	@param	msg message
	@return answer
	*/
	public static boolean confirm(String msg) {
		// construct a document
		String markup;
		if(msg.startsWith("<html")) markup = "<html xmlns='http://www.w3.org/1999/xhtml'><iframe width='' height=''>" + msg + "</iframe></html>";
		else markup = "<html xmlns='http://www.w3.org/1999/xhtml'><iframe width='' height=''><center>" + msg +
		"<br /><form action=''>" +
		"<input type='submit' name='answer' value='yes' />"+
		"<input type='submit' name='answer' value='no' />"+
		"</form></center></iframe></html>";

		Dialog dlg = new Dialog("Please confirm:");
		dlg.write(markup);
		dlg.pack();

		Dimension s = ((IScreen)ServiceLocator.findImplementor(IScreen.INTERFACE)).getScreen().getSize(),
				  d = dlg.getSize();
		dlg.setLocation((s.width  -d.width)  / 2,
					    (s.height -d.height) / 2);

		dlg.setVisible(true);

		String action = dlg.getAnswer();
		int idx = action.indexOf('=');
		if(idx > -1) action = action.substring(idx + 1, action.length());

		if("yes".equalsIgnoreCase(action)) {
			dlg.hide();
			return true;
		}
		else {
			dlg.hide();
			return false;
		}
	}

	/**
	Display a message.
	@param	msg message
	*/
	public static void note(String msg) {
		// construct a document
		String markup;
		if(msg.startsWith("<html")) markup = "<html xmlns='http://www.w3.org/1999/xhtml'><iframe width='' height=''>" + msg + "</iframe></html>";
		else markup = "<html xmlns='http://www.w3.org/1999/xhtml'><iframe width='' height=''><center>" + msg +
		"<br /><form action=''>" +
		"<input type='submit' value='OK' />" +
		"</form></center></iframe></html>";

		Dialog dlg = new Dialog("Note:");
		dlg.write(markup);
		dlg.pack();

		Dimension s = ((IScreen)ServiceLocator.findImplementor(IScreen.INTERFACE)).getScreen().getSize(),
				  d = dlg.getSize();
		dlg.setLocation((s.width  -d.width)  / 2,
					    (s.height -d.height) / 2);
		dlg.setVisible(true);

		dlg.hide();
	}

	/**
	Create a dialog box to capture the html render and refire the action.
	@param	title title
	*/
	public Dialog(String title) { this(title, true); }

	/**
	Create a dialog box without owner frame; when not modal it is shown on its own thread.
	@param	title title
	*/
	public Dialog(String title, boolean modal) {
		super((java.awt.Frame)null, title, true);

		this.modal = modal;

		render = new Render() {
			/**
			Preferred size, bounded by a percentage of the screen size.
			@return	preferred dimension
			**/
			public Dimension preferredSize() {
				Dimension s = ((IScreen)ServiceLocator.findImplementor(IScreen.INTERFACE)).getScreen().getSize();
				return getPreferredSize(new Dimension(s.width*percent/100, s.height*percent/100), false);
			};
		};
		add(render, BorderLayout.CENTER);
	}

	/**
	Preset dismiss callback handler.
	*/
	private Callback callback = new Callback() {
		public void invoke(Node context, Object parameter) {
			trigger = (String)parameter;
			setVisible(false);
		}
	};
}
