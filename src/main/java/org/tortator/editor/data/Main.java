/*
 * Runs a small item editor as a servlet-side state machine. doGet maps a path keyword, or the
 * "value" parameter when the path is MENU_OPTIONS, to a handler. The view handlers record the new
 * state with changeState, print a view page and then set a matching title document. Views, titles,
 * menus and delete dialogs are loaded once, from servlet init parameters or default resource
 * names, and XPath-expanded again on each use, against currentItem where the page shows item data.
 * currentItem and itemDoc always move together; saving puts itemDoc into the DocumentCache under a
 * generated URL, and removal drops it from the Stash. Note editing attaches an XHTML note document
 * to the item through an xlink href and then returns to the earlier state through route.
 */
package org.tortator.editor.data;

import java.awt.Dimension;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.tortator.core.content.ContentCache;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.ContentType;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.Stash;
import org.tortator.core.device.IScreen;
import org.tortator.core.dom.XDocument;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceFactory;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;
import org.tortator.display.IconManager;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.display.dom.IEditableDocumentBuilder;
import org.tortator.display.dom.xhtml.Dialog;
import org.tortator.servlet.XoeServlet;

/**
 * The view state, the current item and the note being edited are instance fields, so every request
 * that reaches this servlet instance works on the same editing session.
 */
public abstract class Main extends XoeServlet implements ServiceFactory {

	// constants
	
	protected static final String DEFAULT = "default";
	/**
	 * currentState starts as DEFAULT, which matches no branch in restoreTitle, handleMenu or
	 * route, so those three do nothing until a handler has set one of these states.
	 */
	protected static final String SELECTING_ITEM = "selecting_item";
	protected static final String DISPLAYING_ITEM = "displaying_item";
	protected static final String EDITING_ITEM = "editing_item";
	protected static final String EDITING_NOTE = "editing_note";
	
	/**
	 * Joined with getDoctypeName() in createNewItem; for example, a doctype of "contact" loads
	 * "templates/template.contact".
	 */
	protected static final String ITEM_TEMPLATE = "templates/template.";
	
	// view state management
	
	protected String currentState = DEFAULT;
	/**
	 * Written only by changeState; route reads it so that after a note is saved or removed the
	 * user returns to the view shown before note editing.
	 */
	protected String previousState;
	
	// default view objects

	protected XDocument itemSelectView;
	/**
	 * Page documents are null until their getter or setter first loads them through getPage, and
	 * then they are reused for the life of the servlet.
	 */
	protected XDocument itemSelectTitle;
	protected XDocument itemSelectMenu;
	
	protected XDocument itemDisplayView;
	protected XDocument itemDisplayTitle;
	protected XDocument itemDisplayMenu;
	
	protected XDocument itemEditView;
	protected XDocument itemEditTitle;
	protected XDocument itemEditMenu;
	
	/**
	 * Built once in getItemConfirmDeleteDialog and afterwards only shown or hidden.
	 */
	protected Dialog itemConfirmDeleteDialog;
	
	protected XDocument noteEditView;
	protected XDocument noteEditTitle;
	protected XDocument noteEditMenu;
	
	protected Dialog noteConfirmDeleteDialog;

	// xpath support
	
	protected XPathContext xpathContext = null;
	
	// content support
	
	private IEditableDocumentBuilder currentEDB = null;
	private XDocument currentEditableNote = null;
	
	// item

	private Node currentItem = null;
	private XDocument itemDoc = null;
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		response.setContentType("text/html");

		String keyword = request.getPathInfo();
		// The MENU_OPTIONS indirection lets a menu post its choice as a parameter, for example
		// value=ITEM_NEW, instead of a path.
		if ("MENU_OPTIONS".equals(keyword)) {
			keyword = request.getParameter("value");
		}
		
		// MENU_HIDE puts back the title of the current state over the menu that MENU_SHOW put in
		// its place. An empty path also leads to the select list, but a null path info does not
		// equal "" and falls through to the superclass.
		if ("MENU_HIDE".equals(keyword)) {
			restoreTitle();
		} else if ("ITEM_CANCEL".equals(keyword) || "".equals(keyword)) {
			handleItem_select(request, response);
		} else if ("ITEM_DISPLAY".equals(keyword)) {
			handleItem_display(request, response);
		}  else if ("ITEM_EDIT".equals(keyword)) {
			handleItem_edit(request, response);
		} else if ("ITEM_SAVE".equals(keyword)) {
			handleItem_save(request, response);
		} else if ("ITEM_DELETE".equals(keyword)) {
			handleItem_confirmDelete(request, response);
		} else if ("ITEM_DELETE_CONFIRM".equals(keyword)) {
			handleItem_remove(request, response);
		} else if ("ITEM_DELETE_CANCEL".equals(keyword)) {
			handleItem_cancelDelete(request, response);
		} else if ("ITEM_NEW".equals(keyword)) {
			handleItem_createNew(request, response);
		} else if ("MENU_SHOW".equals(keyword)) {
			handleMenu();
		} else if ("MENU_EDIT".equals(keyword)) {
			handleClipboard(request.getParameter("value"));
		} else if ("NOTE_EDIT".equals(keyword)) {
			handleNote_edit(request, response);
		} else if ("NOTE_SAVE".equals(keyword)) {
			handleNote_save(request, response);
		} else if ("NOTE_DELETE".equals(keyword)) {
			handleNote_confirmDelete(request, response);
		} else if ("NOTE_DELETE_CONFIRM".equals(keyword)) {
			handleNote_remove(request, response);
		} else if ("NOTE_DELETE_CANCEL".equals(keyword)) {
			handleNote_cancelDelete(request, response);
		} else {
			super.doGet(request, response);
		}
	}

	// change state
	
	protected void changeState(String newState) {
		// previousState must be copied before currentState is overwritten. For example, select,
		// then display, then note edit leaves previousState as DISPLAYING_ITEM, which route uses.
		previousState = currentState;
		currentState = newState;
	}

	// restore title
	
	protected void restoreTitle() throws java.io.IOException {
		// Replaces whatever title document is showing, such as the menu wrapper from setMenu, with
		// the title of the current state.
		if (SELECTING_ITEM.equals(currentState)) {
			setItemSelectTitle();
		} else if (DISPLAYING_ITEM.equals(currentState)) {
			setItemDisplayTitle();
		} else if (EDITING_ITEM.equals(currentState)) {
			setItemEditTitle();
		} else if (EDITING_NOTE.equals(currentState)) {
			setNoteEditTitle();
		}
	}
		
	// namespace URI for item node set
	
	protected abstract String getItemNamespaceURI();

	// name of document type for items
	
	protected abstract String getDoctypeName();

	// item select handlers
	
	protected void handleItem_select(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		// The item is cleared first, so handlers that need an item afterwards must fetch or create
		// one; the view is printed before the title is set.
		setCurrentItem(null);
		changeState(SELECTING_ITEM);
		response.getWriter().print(getItemSelectView());
		setItemSelectTitle();
	}
	
	// item display

	protected void handleItem_display(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		// The "value" parameter names an item document fetched through DocumentCache. Without it
		// the current item is kept, which is the case when route returns here, and with no current
		// item the request fails.
		String arg = request.getParameter("value");
		if (arg != null) {
			setCurrentItem(fetchItem(arg));
		} else if (currentItem == null) {
			throw new ServletException("no item selected in handleItem_display");
		}
		changeState(DISPLAYING_ITEM);
		response.getWriter().print(getItemDisplayView());
		setItemDisplayTitle();
	}
	
	// item edit handlers
	
	protected void handleItem_edit(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		// Renders against currentItem as it stands, which is either a fetched item or a fresh
		// template copy from createNewItem.
		changeState(EDITING_ITEM);
		response.getWriter().print(getItemEditView());
		setItemEditTitle();
	}
	
	protected void handleItem_save(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		// saveEdits decides whether the item is kept or removed, and the user then returns to the
		// select list, which clears currentItem.
		saveEdits(request);
		handleItem_select(request, response);
	}
	
	protected void handleItem_confirmDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		// Only shows the dialog; the state and the printed view stay unchanged until
		// ITEM_DELETE_CONFIRM or ITEM_DELETE_CANCEL hides it again.
		getItemConfirmDeleteDialog().setVisible(true);
	}
		
	protected void handleItem_cancelDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		getItemConfirmDeleteDialog().setVisible(false);
	}
	
	protected void handleItem_remove(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		// The dialog is hidden before the item is removed from the Stash and the select list is
		// shown.
		getItemConfirmDeleteDialog().setVisible(false);
		removeCurrentItem();
		handleItem_select(request, response);
	}
	
	protected void handleItem_createNew(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		// createNewItem replaces currentItem and itemDoc before the edit view is expanded against
		// them; the new item has no URL until its first save.
		createNewItem();
		handleItem_edit(request, response);
	}

	// note handlers
	
	protected void handleNote_edit(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		// The "item" parameter is read only when no item is current; otherwise the current item is
		// used and the parameter is ignored.
		if (currentItem == null) {
			String arg = request.getParameter("item");
			if (arg == null) {
				throw new ServletException("no item specified in handleNote_edit");
			} else {
				setCurrentItem(fetchItem(arg));
			}
		}

		// The state changes before the note is set up, so if a later step throws, currentState is
		// already EDITING_NOTE while previousState still holds the view to return to.
		changeState(EDITING_NOTE);
		
		// Finds the first xoe:note child, with the prefix resolved through xpathContext. If there
		// is none, a note element in the tortator namespace is appended to the item in memory; it
		// is stored only when the item is saved later.
		Element note = (Element) XPath.findFirstNode(xpathContext, currentItem, "xoe:note[1]");
		if (note == null) {
			note = itemDoc.createElementNS("http://tortator.org/ns/2001", "note");
			currentItem.appendChild(note);
		}
		
		URL url = null;
		// A relative href is resolved against the item document's URL; for example, a base of
		// "file:/data/item.contact" and an href of "note1.xhtml" give "file:/data/note1.xhtml".
		// Otherwise a unique "note" file name in the data directory is created and written back
		// onto the note as an absolute URL.
		String href = note.getAttributeNS("http://www.w3.org/1999/xlink", "href");
		if (href != null) {
			try {
				url = new URL(itemDoc.getURL(), href);
			} catch(MalformedURLException mue) {
				throw new ServletException("invalid href for note: " + href);
			}
		} else {
			url = Stash.createUniqueFilename(new URL(getDataDir()), "note", "xhtml");
			note.setAttributeNS("http://www.w3.org/1999/xlink", "href", url.toString());
		}
		// When the content cache has nothing at the URL, an empty XHTML html/body document is
		// given that URL and put into the DocumentCache, and then the URL is fetched again, so ce
		// always comes from the cache.
		ContentElement ce = ContentCache.fetch(url);
		if (ce == null) {
			XDocument newDoc = new XDocument();
			Element html = newDoc.createElementNS("http://www.w3.org/1999/xhtml", "html");
			newDoc.appendChild(html);
			html.appendChild(newDoc.createElementNS("http://www.w3.org/1999/xhtml", "body"));
			newDoc.setURL(url);
			DocumentCache.putDocument(newDoc);
			ce = ContentCache.fetch(url);
		}

		// The builder is found as the service for the text/xml content type and kept in
		// currentEDB, so handleNote_save writes through the same builder.
		ContentType ct = new ContentType("text/xml");
		currentEDB = (IEditableDocumentBuilder) ct.getService(IEditableDocumentBuilder.INTERFACE);
		if (currentEDB == null) {
			throw new ServletException("no editable document builder service found for text/xml");
		}
		currentEditableNote = currentEDB.getEditableDocument(ce);

		// The note-edit page must contain an element with id "edit" that is a DocumentViewer; it
		// is given the editable note before the page is printed.
		DocumentViewer edit = (DocumentViewer) getNoteEditView().getElementById("edit");
		if (edit == null) {
			throw new ServletException("no tag with id = 'edit' found in note-edit-view");
		} else {
			edit.setDocument(currentEditableNote);
		}
        response.getWriter().print(getNoteEditView());
        setNoteEditTitle();
	}

	protected void handleNote_save(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		// The item is saved after the note because handleNote_edit may have added a note element
		// and href to it.
		if (currentEDB != null) {
			currentEDB.save(currentEditableNote);
			saveCurrentItem();
		}
		route(request, response);
	}

	protected void handleNote_confirmDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
       	getNoteConfirmDeleteDialog().setVisible(true);
	}
		
	protected void handleNote_cancelDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		getNoteConfirmDeleteDialog().setVisible(false);
	}

	protected void handleNote_remove(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		getNoteConfirmDeleteDialog().setVisible(false);
		// Only the first note element is detached from the item and the item is saved; this method
		// does not touch the note's own document in the caches.
		Node note = XPath.findFirstNode(xpathContext, currentItem, "xoe:note[1]");
		if (note != null) {
			currentItem.removeChild(note);
			saveCurrentItem();
		}
		route(request, response);
	}

	// route to previous state
	
	protected void route(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		// Returns to whatever view was shown before the current one. When previousState is
		// EDITING_NOTE, DEFAULT or null, no branch matches and nothing is written to the response.
		if (DISPLAYING_ITEM.equals(previousState)) {
			handleItem_display(request, response);
		} else if (EDITING_ITEM.equals(previousState)) {
			handleItem_edit(request, response);
		} else if (SELECTING_ITEM.equals(previousState)) {
			handleItem_select(request, response);
		}
	}
	
	// menu handling
	
	protected void handleMenu() throws ServletException, java.io.IOException {
		// Shows the menu for the current state through setMenu; in DEFAULT no menu is set.
		if (SELECTING_ITEM.equals(currentState)) {
			setItemSelectMenu();
		} else if (DISPLAYING_ITEM.equals(currentState)) {
			setItemDisplayMenu();
		} else if (EDITING_ITEM.equals(currentState)) {
			setItemEditMenu();
		} else if (EDITING_NOTE.equals(currentState)) {
			setNoteEditMenu();
		}
	}

	// default menu
	
	protected XDocument defaultMenu;
	protected Element menuFrame;
	
	/**
	 * Builds the menu wrapper only on the first call: a one-row table with an iframe cell for the
	 * menu, a spacer cell and a right-aligned "x" button whose onclick is the MENU_HIDE keyword.
	 * Later calls only swap the iframe's document. The wrapper replaces the title document until
	 * restoreTitle runs.
	 */
	protected void setMenu(Document menu) {
		if (defaultMenu == null) {
			defaultMenu = new XDocument();
			Element html = defaultMenu.createElementNS("http://www.w3.org/1999/xhtml", "html");
			defaultMenu.appendChild(html);
			
			Element body = defaultMenu.createElementNS("http://www.w3.org/1999/xhtml", "body");
			html.appendChild(body);

			Element table = defaultMenu.createElementNS("http://www.w3.org/1999/xhtml", "table");
			table.setAttributeNS(null, "width", "100%");
			body.appendChild(table);
			
			Element tr = defaultMenu.createElementNS("http://www.w3.org/1999/xhtml", "tr");
			table.appendChild(tr);
			
			Element menuCell = defaultMenu.createElementNS("http://www.w3.org/1999/xhtml", "td");
			menuCell.setAttributeNS(null, "valign", "top");
			tr.appendChild(menuCell);
			
			menuFrame = defaultMenu.createElementNS("http://www.w3.org/1999/xhtml", "iframe");
			menuFrame.setAttributeNS(null, "width", "");
			menuFrame.setAttributeNS(null, "height", "100%");
			menuCell.appendChild(menuFrame);
			
			Element space = defaultMenu.createElementNS("http://www.w3.org/1999/xhtml", "td");
			space.setAttributeNS(null, "width", "*");
			tr.appendChild(space);
			
			Element closeCell = defaultMenu.createElementNS("http://www.w3.org/1999/xhtml", "td");
			closeCell.setAttributeNS(null, "align", "right");
			tr.appendChild(closeCell);
			
			Element size = defaultMenu.createElementNS("http://www.w3.org/1999/xhtml", "font");
			size.setAttributeNS(null, "size", "-1");
			closeCell.appendChild(size);

			Element hideButton = defaultMenu.createElementNS("http://www.w3.org/1999/xhtml", "input");
			hideButton.setAttributeNS(null, "type", "button");
			hideButton.setAttributeNS(null, "value", "x");
			hideButton.setAttributeNS(null, "onclick", "MENU_HIDE");
			size.appendChild(hideButton);
		}
		
		((DocumentViewer) menuFrame).setDocument(menu);
		setTitleDocument(defaultMenu);
	}
	 
	// ---------------- get view and title pages
	
	protected XDocument getPage(String pageID, String resName) {
		// An init parameter named by pageID overrides the default resource, and a missing or empty
		// parameter falls back to it; for example, with no "item-select-view" parameter,
		// "item-select-view.xhtml" is loaded.
		String fName = getServletConfig().getInitParameter(pageID);
		if (fName == null || fName.length() <= 0) {
			fName = resName;
		}
		return getRelativeDocument(fName);
	}
		
	// select
	
	protected XDocument getItemSelectView() throws java.io.IOException {
		// The view getters throw when the page is missing, while the title and menu setters pass a
		// null document on to setTitleDocument or setMenu.
		if (itemSelectView == null) {
			itemSelectView = getPage("item-select-view", "item-select-view.xhtml");
			if (itemSelectView == null) {
				throw new java.io.IOException("view not found in getItemSelectView");
			}
		}
		// Expansion runs on every call against the cached page, with a null context node because
		// the select page reads no item.
		DOMUtils.expandUsingXPathAttributes(itemSelectView, null, xpathContext);
		return itemSelectView;
	}

	protected void setItemSelectTitle() throws java.io.IOException {
		if (itemSelectTitle == null) {
			itemSelectTitle = getPage("item-select-title", "item-select-title.xhtml");
		}
		if (itemSelectTitle != null) {
			DOMUtils.expandUsingXPathAttributes(itemSelectTitle, null, xpathContext);
		}
		setTitleDocument(itemSelectTitle);
	}
	
	protected void setItemSelectMenu() throws java.io.IOException {
		if (itemSelectMenu == null) {
			itemSelectMenu = getPage("item-select-menu", "item-select-menu.xhtml");
		}
		if (itemSelectMenu != null) {
			DOMUtils.expandUsingXPathAttributes(itemSelectMenu, null, xpathContext);
		}
		setMenu(itemSelectMenu);
	}
	
	// display
	
	protected XDocument getItemDisplayView() throws java.io.IOException {
		if (itemDisplayView == null) {
			itemDisplayView = getPage("item-display-view", "item-display-view.xhtml");
			if (itemDisplayView == null) {
				throw new java.io.IOException("view not found in getItemDisplayView");
			}
		}
		// Expanded against currentItem, so the XPath attributes of the page take their values from
		// the selected item.
		DOMUtils.expandUsingXPathAttributes(itemDisplayView, currentItem, xpathContext);
		return itemDisplayView;
	}

	protected void setItemDisplayTitle() throws java.io.IOException {
		if (itemDisplayTitle == null) {
			itemDisplayTitle = getPage("item-display-title", "item-display-title.xhtml");
		}
		if (itemDisplayTitle != null) {
			DOMUtils.expandUsingXPathAttributes(itemDisplayTitle, currentItem, xpathContext);
		}
		setTitleDocument(itemDisplayTitle);
	}
	
	protected void setItemDisplayMenu() throws java.io.IOException {
		if (itemDisplayMenu == null) {
			itemDisplayMenu = getPage("item-display-menu", "item-display-menu.xhtml");
		}
		if (itemDisplayMenu != null) {
			DOMUtils.expandUsingXPathAttributes(itemDisplayMenu, null, xpathContext);
		}
		setMenu(itemDisplayMenu);
	}
		
	// edit item properties
	
	protected XDocument getItemEditView() throws java.io.IOException {
		if (itemEditView == null) {
			itemEditView = getPage("item-edit-view", "item-edit-view.xhtml");
			if (itemEditView == null) {
				throw new java.io.IOException("view not found in getItemEditView");
			}
		}
		
		DOMUtils.expandUsingXPathAttributes(itemEditView, currentItem, xpathContext);
		return itemEditView;
	}

	protected void setItemEditTitle() throws java.io.IOException {
		if (itemEditTitle == null) {
			itemEditTitle = getPage("item-edit-title", "item-edit-title.xhtml");
		}
		if (itemEditTitle != null) {
			DOMUtils.expandUsingXPathAttributes(itemEditTitle, currentItem, xpathContext);
		}
		setTitleDocument(itemEditTitle);
	}
		
	protected void setItemEditMenu() throws java.io.IOException {
		if (itemEditMenu == null) {
			itemEditMenu = getPage("item-edit-menu", "item-edit-menu.xhtml");
		}
		if (itemEditMenu != null) {
			DOMUtils.expandUsingXPathAttributes(itemEditMenu, null, xpathContext);
		}
		setMenu(itemEditMenu);
	}
	
	// edit note
	
	protected XDocument getNoteEditView() throws java.io.IOException {
		if (noteEditView == null) {
			noteEditView = getPage("note-edit-view", "note-edit-view.xhtml");
			if (noteEditView == null) {
				throw new java.io.IOException("view not found in getNoteEditView");
			}
		}
		// Unlike the other views, this page is not XPath-expanded; handleNote_edit fills it
		// through its "edit" viewer instead.
		return noteEditView;
	}

	protected void setNoteEditTitle() throws java.io.IOException {
		if (noteEditTitle == null) {
			noteEditTitle = getPage("note-edit-title", "note-edit-title.xhtml");
		}
		if (noteEditTitle != null) {
			DOMUtils.expandUsingXPathAttributes(noteEditTitle, currentItem, xpathContext);
		}
		setTitleDocument(noteEditTitle);
	}
		
	protected void setNoteEditMenu() throws java.io.IOException {
		if (noteEditMenu == null) {
			noteEditMenu = getPage("note-edit-menu", "note-edit-menu.xhtml");
		}
		if (noteEditMenu != null) {
			DOMUtils.expandUsingXPathAttributes(noteEditMenu, null, xpathContext);
		}
		setMenu(noteEditMenu);
	}
		
	// dialog building
	
	protected Dialog buildDialog(XDocument content) {
		// pack() sizes the dialog to its content before it is centred; for example, on a 640x480
		// screen a 200x100 dialog is placed at (220, 190).
		Dialog retval = new Dialog("Alex Says: no title bar plz", false);

		retval.setDocument(content);
		retval.pack();
		IScreen screenSvc = (IScreen) ServiceLocator.findImplementor(IScreen.INTERFACE);
		Dimension screenSize = screenSvc.getScreen().getSize();
		Dimension size = retval.getSize();
		retval.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);

		return retval;
	}

	// confirmation dialogs
	
	protected Dialog getItemConfirmDeleteDialog() throws java.io.IOException {
		if (itemConfirmDeleteDialog == null) {
			XDocument content = getPage("item-confirm_delete-dialog", "item-confirm_delete-dialog.xhtml");
			if (content == null) {
				throw new java.io.IOException("view not found in getItemConfirmDeleteDialog");
			} else {
				// The action and onclick attributes of the dialog page are wired to the inherited
				// defaultCallback before the dialog is built around the page.
				content.setCallback("action", defaultCallback);
				content.setCallback("onclick", defaultCallback);
			}
			itemConfirmDeleteDialog = buildDialog(content);
		}
		// Expanded again on each call against currentItem, so the dialog reflects the item that is
		// current when it is shown.
		DOMUtils.expandUsingXPathAttributes(itemConfirmDeleteDialog.getDocument(), currentItem, xpathContext);
		return itemConfirmDeleteDialog;
	}
	
	protected Dialog getNoteConfirmDeleteDialog() throws java.io.IOException {
		if (noteConfirmDeleteDialog == null) {
			XDocument content = getPage("note-confirm_delete-dialog", "note-confirm_delete-dialog.xhtml");
			if (content == null) {
				throw new java.io.IOException("view not found in getNoteConfirmDeleteDialog");
			} else {
				content.setCallback("action", defaultCallback);
				content.setCallback("onclick", defaultCallback);
			}
			noteConfirmDeleteDialog = buildDialog(content);
		}
		DOMUtils.expandUsingXPathAttributes(noteConfirmDeleteDialog.getDocument(), currentItem, xpathContext);
		return noteConfirmDeleteDialog;
	}
	
	protected abstract boolean foundData(Node n, String value);
	
	protected void saveEdits(HttpServletRequest request) throws java.io.IOException {
		// When no edited field counts as data under foundData, the item is removed instead of
		// saved; an item that was never saved has no URL, so the removal does nothing to the
		// Stash.
		if (saveEdits(request, currentItem)) {
			saveCurrentItem();
		} else {
			removeCurrentItem();
		}
	}
	
	/**
	 * Every request parameter name is evaluated as an XPath relative to the item, and its value
	 * becomes the text of the first matching node; for example, "xoe:title=abc" sets that node's
	 * text to "abc". Names that match nothing are logged and skipped. The results are ORed
	 * together, so a single foundData hit makes the method return true.
	 */
	protected boolean saveEdits(HttpServletRequest request, Node item) throws java.io.IOException {
		boolean retval = false;
		Enumeration e = request.getParameterNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			String val = request.getParameter(name);
			if (val != null) {
				Node node = XPath.findFirstNode(xpathContext, item, name);
				if (node != null) {
					DOMUtils.setTextContent(node, val);
					retval |= foundData(node, val);
				} else {
					Logger.log(this, "saveEdits: name doesn't match a data node -> " + name);
				}
			} else {
				Logger.log(this, "saveEdits: null value for parameter --> " + name);
			}
		}
		return retval;
	}
	
	protected void saveCurrentItem() throws java.io.IOException {
		// A URL is assigned only on the first save: the data directory, then "XOE", the encoded
		// file name prefix, the current milliseconds, "." and the doctype, giving for example
		// "XOEsmith1000.contact" when encodeName leaves "smith" unchanged. Later saves reuse this
		// URL.
		if (itemDoc.getURL() == null) {
			StringBuffer sb = new StringBuffer();
			sb.append("XOE");
			sb.append(ContentElement.encodeName(getFileNamePrefix()));
			sb.append(Long.toString(System.currentTimeMillis()));
			sb.append(".");
			sb.append(getDoctypeName());
			itemDoc.setURL(new URL(getDataDir() + sb.toString()));
		}
		DocumentCache.putDocument(itemDoc);
	}

	protected String getFileNamePrefix() {
		return getFileNamePrefix(itemDoc);
	}
	
	protected abstract String getFileNamePrefix(XDocument item);
	
	protected void removeCurrentItem() throws java.io.IOException {
		// Removal needs a URL that the Stash contains; itemDoc and currentItem stay in memory
		// until a handler clears them.
		if (itemDoc.getURL() != null && Stash.contains(itemDoc.getURL())) {
			Stash.remove(itemDoc.getURL());
		}
	}

	// xpath context
	
	public void setXPathContext(XPathContext xpathContext) {
		this.xpathContext = xpathContext;
	}

	// display note icon
	
	protected URL getNoteIconURL() {
		return IconManager.getDefaultIcon();
	}

	protected void createNewItem() throws ServletException, java.io.IOException {
		// The template root is imported deep into a new document, so the template itself stays
		// unchanged and every new item starts from a separate copy.
		itemDoc = new XDocument();
		XDocument template = getFileFromPackageWorkspace(ITEM_TEMPLATE + getDoctypeName());
		if (template == null) {
			throw new ServletException(ITEM_TEMPLATE + getDoctypeName() + " not found in createNewItem");
		} else {
			currentItem = itemDoc.importNode(template.getDocumentElement(), true);
			itemDoc.appendChild(currentItem);
		}
	}
	
	protected Node fetchItem(String arg) throws ServletException, java.io.IOException {
		// The argument is passed to DocumentCache.fetchDocument as given; a missing document
		// becomes a ServletException, and otherwise its root element is returned.
		XDocument retval = DocumentCache.fetchDocument(arg);
		if (retval == null) {
			throw new ServletException("item document not found in fetchItem: " + arg);
		}
		return retval.getDocumentElement();
	}
	
	protected Node getCurrentItem() {
		return currentItem;
	}
	
	/**
	 * itemDoc is taken from the node's owner document, so the node must belong to an XDocument or
	 * the cast fails; null clears both fields.
	 */
	protected void setCurrentItem(Node newNode) {
		currentItem = newNode;
		if (currentItem != null) {
			itemDoc = (XDocument) currentItem.getOwnerDocument();
		} else {
			itemDoc = null;
		}
	}
	
	protected XDocument getItemDocument() {
		return itemDoc;
	}
	
	public abstract IService newInstance();
}
