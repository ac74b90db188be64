/*
 * Address-book editor servlet that stores contact entries as XML documents in the address
 * namespace and lets the user list, filter, display and edit them, manage categories and edit
 * custom template fields. doGet turns the request path (or, for MENU_OPTIONS, the value parameter)
 * into an action and sends it to a handler; actions it does not know go to the superclass.
 * Handlers share state held in fields: the current state name, the category being edited and the
 * active list filter. Views, titles, menus and dialogs are loaded once on first use and then
 * re-expanded against the current item or category on each access, so those fields must be set
 * before the getters are called.
 */
package org.tortator.addressbook;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.ContentType;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.IDocumentBuilder;
import org.tortator.core.content.Stash;
import org.tortator.core.content.text.xml;
import org.tortator.core.dom.EntityResolver;
import org.tortator.core.dom.Loadable;
import org.tortator.core.dom.XDocument;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceFactory;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;
import org.tortator.core.xpath.XPathParser;
import org.tortator.display.dom.IViewableDocumentBuilder;
import org.tortator.display.dom.xhtml.Dialog;
import org.tortator.servlet.XoeServlet;

/**
 * Runs as a servlet action handler, as a service factory and as a builder that returns the display
 * document for one address entry.
 */
class Main extends org.tortator.editor.data.Main implements ServiceFactory, IViewableDocumentBuilder {

  public static final String DOCTYPE_NAME    = "entry";
  public static final String ADDRESS_NS      = "http://tortator.org/ns/address/2001";
  public static final String ADDRESS_NS_PREFIX      = "address";
  /**
   * Qualified doctype key, the namespace URI and the doctype name joined by '^'; addItemsToList
   * compares each file's type against it to decide which files are address entries.
   */
  public static final String DOCTYPE_NAME_NS = ADDRESS_NS+'^'+DOCTYPE_NAME;
  private static final XPath FIRST_NAME_PATH      = XPathParser.singleton.parse("address:name[@type='first']");
  private static final XPath LAST_NAME_PATH       = XPathParser.singleton.parse("address:name[@type='last']");
  private static final String EDITING_DETAILS   = "editing_details";
  private static final String EDITING_CUSTOM    = "editing_custom";
  /**
   * Selects the first contact flagged primary; the same string is used as an XPath and as the name
   * of the request parameter that carries the new primary contact type.
   */
  private static final String PRIMARY_CONTACT_PATH  = "address:contact[@primary='true'][1]";

  /**
   * Binds the address prefix for every XPath this class runs; init fills it in, so evaluations
   * using address: only work after init.
   */
  private final XPathContext addressContext = new XPathContext();

  protected Dialog itemDetailsDialog;
  /**
   * Category element carried between requests: set by CATEGORY_NEW or CATEGORY_EDIT, consumed by
   * save, delete or rename-cancel, then reset to null.
   */
  protected Element currentCategory = null;
  protected XDocument categorySelectView;
  protected XDocument categorySelectTitle;
  protected XDocument customEditView;
  protected XDocument customEditTitle;
  protected XDocument customEditMenu;
  protected Dialog     categoryEditDialog;
  protected Dialog     categoryRenameDialog;

  /**
   * Category name used to filter the item list; the value All turns filtering off.
   */
  protected String currentFilter = "All";
  /**
   * Item template loaded by getCustomEditView; handleCustomFields_save writes edits into it only
   * if an earlier view request set it.
   */
  protected XDocument templateDoc;

  public IService newInstance() {
    return new Main();
  }

  /**
   * Asks the content type for its document builder service; with no builder, null is passed on,
   * and getDisplayDocument then keeps whatever item was shown before.
   */
  public XDocument getViewableDocument(ContentElement contentEl)
      throws IOException {
    ContentType dataType = contentEl.getType();
    XDocument displayDoc = null;

    IDocumentBuilder builder =
        (IDocumentBuilder) dataType.getService(IDocumentBuilder.INTERFACE);
    if (builder != null) {
      displayDoc = builder.getDocument(contentEl);
    }
    return getDisplayDocument(displayDoc);
  }

  public void init(Document config) throws Exception {
    super.init(config);
    // The prefix must be defined before the context is installed and before any address: path is
    // evaluated.
    addressContext.definePrefix(ADDRESS_NS_PREFIX, ADDRESS_NS);
    setXPathContext(addressContext);
  }
  
  protected String[] getServletFunctionalities() {
    return new String[]{"contenthandler"};
  }

  protected String[] getServletInterfaces(String funcName) {
    if (funcName.equals("contenthandler")) {
      return new String[]{IViewableDocumentBuilder.INTERFACE};
    } else
      return null;
  }

  protected String[] getServletFeatures(String funcName) {
    // Values are laid out as name/value pairs: doctypeNameNS maps to the qualified doctype key and
    // extension to the bare doctype name.
    if (funcName.equals("contenthandler"))
      return new String[]{"doctypeNameNS",DOCTYPE_NAME_NS,
                          "extension",    DOCTYPE_NAME};
    else
      return null;
  }

  protected void doGet(HttpServletRequest req, HttpServletResponse response)
    throws ServletException, IOException
  {
    response.setContentType("text/html");
    String action = req.getPathInfo();

    // Menu selections arrive as MENU_OPTIONS with the real action in the value parameter, so the
    // action is swapped before dispatch.
    if ("MENU_OPTIONS".equals(action)) {
      action = req.getParameter("value");
    }
    // An empty path or a cancelled item returns to the item list; a null path matches nothing here
    // and reaches the superclass.
    if ( "ITEM_CANCEL".equals(action) || "".equals(action) ) {
      handleItem_select(req,response);
    } else if ( "CATEGORY_SELECTED".equals(action) ) {
      handleCategory_selected(req,response);
    } else if ( "CATEGORY_OK".equals(action) ) {
      handleCategory_ok(req,response);
    } else if ("CATEGORY_NEW".equals(action)) {
      handleCategory_new(req,response);
    } else if ("CATEGORY_EDIT".equals(action)) {
      handleCategory_edit(req,response);
    } else if ("CATEGORY_RENAME".equals(action)) {
      handleCategory_rename(req,response);
    } else if ("CATEGORY_SAVE".equals(action)) {
      handleCategory_save(req,response);
    } else if ("CATEGORY_DELETE".equals(action)) {
      handleCategory_delete(req,response);
    } else if ("CATEGORY_CANCEL".equals(action)) {
      getCategoryEditDialog().setVisible(false);
    } else if ("CATEGORY_RENAME_CANCEL".equals(action)) {
      getCategoryRenameDialog().setVisible(false);
      // Dropping the pending category here means a category built by CATEGORY_NEW but never saved
      // is discarded.
      currentCategory = null;
    } else if ("CUSTOM_RENAME".equals(action)) {
      handleCustomFields_edit(req,response);
    } else if ("CUSTOM_SAVE".equals(action)) {
      handleCustomFields_save(req,response);
    } else if ("CUSTOM_CANCEL".equals(action)) {
      // Cancel and save both end in route, so leaving the custom-field editor never saves anything
      // unless CUSTOM_SAVE was sent.
      route(req,response);
    } else if ("ITEM_DETAILS".equals(action)) {
      handleItemDialog_details(req,response);
    } else if ("ITEM_DETAILS_CANCEL".equals(action)) {
      getItemDetailsDialog().setVisible(false);
      // Closing the details dialog returns to the plain item-editing state that
      // handleItemDialog_details left.
      changeState(EDITING_ITEM);
    } else if ("ITEM_DETAILS_SAVE".equals(action)) {
      handleItemDialog_saveDetails(req,response);
    } else {
      super.doGet(req,response);
    }
  }

  protected void restoreTitle() throws IOException {
    // While custom fields are edited, the title and menu come from this class instead of the
    // superclass.
    if (EDITING_CUSTOM.equals(currentState)) {
      setCustomEditTitle();
    } else {
      super.restoreTitle();
    }
  }

  protected void handleMenu() throws ServletException,IOException {
    if (EDITING_CUSTOM.equals(currentState)) {
      setCustomEditMenu();
    } else {
      super.handleMenu();
    }
  }

  protected String getItemNamespaceURI() {
    return ADDRESS_NS;
  }

  protected String getDoctypeName() {
    return DOCTYPE_NAME;
  }

  protected void handleItem_confirmDelete(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    // The details dialog is hidden before the delete goes ahead, and handleItem_cancelDelete shows
    // it again once the superclass has finished.
    getItemDetailsDialog().setVisible(false);
    super.handleItem_confirmDelete(request, response);
  }

  protected void handleItem_cancelDelete(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    super.handleItem_cancelDelete(request, response);
    getItemDetailsDialog().setVisible(true);
  }
  
  /**
   * Lets the superclass build the list view, then empties and refills its first table with id list
   * from the data directory, using the active filter.
   */
  public XDocument getItemSelectView() throws IOException {
    super.getItemSelectView();
    Element itemList = (Element) XPath.findFirstNode(addressContext, super.itemSelectView, "//xhtml:table[@id='list'][1]" );

    
    addItemsToList(Stash.fetch(getDataDir()), currentFilter, itemList);
    
    return super.itemSelectView;
  }

  public XDocument getItemDisplayView() throws IOException {
    // Drops any display view held from earlier before delegating to the superclass getter.
    itemDisplayView = null;
    return super.getItemDisplayView();
  }

// Must return true if we found new data
  protected boolean foundData(Node elementNode, String text) {
    // New data means a non-empty text on a node whose exact node name is neither type nor
    // category, so choosing only a type or category does not count.
    if ((elementNode == null) || (text == null)) {
      return false;
    }
    String nodeName = elementNode.getNodeName();
    return !nodeName.equals("type") && !nodeName.equals("category") && text.length() > 0;
  }

  /**
   * Builds the name as last name then first name, spaces replaced by underscores, before encoding;
   * for example last Van Dyke and first Ann yield Van_DykeAnn.
   */
  protected String getFileNamePrefix(XDocument doc) {
    StringBuffer buf = new StringBuffer();
    buf.append(XPath.findString(addressContext,doc.getDocumentElement(),LAST_NAME_PATH).replace(' ','_'));
    buf.append(XPath.findString(addressContext,doc.getDocumentElement(),FIRST_NAME_PATH).replace(' ','_'));
    return ContentElement.encodeName( buf.toString() );
  }
   
  protected void handleItemDialog_details(HttpServletRequest req, HttpServletResponse response)
      throws ServletException, IOException {

    // The details state is what handleCategory_ok checks to reopen this dialog after a category
    // pick.
    changeState(EDITING_DETAILS);
    getItemDetailsDialog().setVisible(true);
  }

  protected void handleItemDialog_saveDetails(HttpServletRequest req, HttpServletResponse response)
      throws ServletException, IOException {

    getItemDetailsDialog().setVisible(false);
    changeState(EDITING_ITEM);

    // The form posts the chosen contact type under a parameter named after the primary contact
    // path plus /@type.
    String newPrimaryName = req.getParameter(PRIMARY_CONTACT_PATH + "/@type");
    Element el = (Element) XPath.findFirstNode(addressContext, getCurrentItem(), PRIMARY_CONTACT_PATH);
    if (el != null) {
      // Only the first primary contact loses its flag; if none exists the step is logged and
      // skipped.
      el.removeAttribute("primary");
    } else {
      Logger.log(this,"saveDetails: current primary contact not found");
    }
    // The submitted type is quoted with xpathLiteral so a value containing quotes still yields a
    // valid expression.
    el = (Element) XPath.findFirstNode(addressContext, getCurrentItem(), "address:contact[@type=" +
                                         xpathLiteral(newPrimaryName) + "]");
    if (el != null) {
      el.setAttribute("primary", "true");
    } else {
      Logger.log(this,"saveDetails: new primary contact not found for type = " + newPrimaryName);
    }

    String category = req.getParameter("address:category[1]");
    el = (Element) XPath.findFirstNode(addressContext, getCurrentItem(), "address:category[1]");
    if (el != null) {
      // Only the first category element is overwritten; an entry without one keeps no category and
      // the step is logged.
      DOMUtils.setTextContent(el,category);
    }  else {
      Logger.log(this,"saveDetails: category[1] not found");
    }

    // Saving happens before the select list reloads, so the list shows the stored category.
    saveCurrentItem();

    Loadable l = (Loadable) XPath.findFirstNode(addressContext, getItemEditView(),
                                  "//xhtml:select[@name='address:category[1]'][1]");
    if (l != null) {
      // Reloads the category drop-down in the edit view against the updated item so its selection
      // matches the new text.
      l.onLoad(addressContext,getCurrentItem());
    }
  }

  protected void handleCategory_selected(HttpServletRequest req, HttpServletResponse response)
      throws ServletException, IOException {

    String category = req.getParameter("address:category[1]");
    if (category != null) {
      // The special value edit opens the category manager instead of filtering; the details dialog
      // is hidden first so it does not stay over the category view.
      if (category.equals("edit")) {
        if (EDITING_DETAILS.equals(currentState)) {
          getItemDetailsDialog().setVisible(false);
        }
        response.getWriter().print(getCategorySelectView());
        setCategorySelectTitle();
      } else // filter on selected category
      if ( SELECTING_ITEM.equals(currentState) ) {
        Logger.log(this,"doGet: filter on = " + category);
        currentFilter = category;
        handleItem_select(req,response);
      } else {
        Logger.log(this,"doGet: ignoring because we are editing something");
      }
    } else {
      Logger.log(this,"doGet: null selected category");
    }
  }

  protected void handleCategory_ok(HttpServletRequest req, HttpServletResponse response)
      throws ServletException, IOException {

    // Returns from the category manager to whatever view the current state belongs to; in the
    // details state the dialog is opened again over the edit view.
    if ( SELECTING_ITEM.equals(currentState) ) {
      handleItem_select(req,response);
    } else if ( EDITING_ITEM.equals(currentState) ) {
      handleItem_edit(req,response);
    } else if ( EDITING_DETAILS.equals(currentState) ) {
      handleItem_edit(req,response);
      getItemDetailsDialog().setVisible(true);
    } else {
      Logger.log(this,"doGet: unexpected state in OK_CATEGORY_EDIT = "+currentState);
    }
  }

  protected void handleCategory_new(HttpServletRequest req, HttpServletResponse response)
      throws ServletException, IOException {

    // The new element has no parent yet; handleCategory_save uses that to tell a new category from
    // a renamed one.
    currentCategory = getUserConfig().createElementNS(null, "category");
    getCategoryRenameDialog().setVisible(true);
  }

  protected void handleCategory_edit(HttpServletRequest req, HttpServletResponse response)
      throws ServletException, IOException {

    String categoryName = req.getParameter("value");
    if (categoryName == null) {
      throw new ServletException("no value parameter passed to handleCategory_edit");
    }
    // currentCategory must be set before getCategoryEditDialog, because that getter expands the
    // dialog against it; no match leaves it null.
    currentCategory = (Element) XPath.findFirstNode(addressContext, getUserConfig(),
                                            "config/categories/category[text()=" + xpathLiteral(categoryName) + "][1]");
    getCategoryEditDialog().setVisible(true);
  }

  /**
   * Quotes a string as an XPath literal: no apostrophe gives 'abc', no double quote gives
   * "O'Brien", and both kinds give a concat; for a'b"c the loop emits 'a',"'", and the tail adds
   * 'b"c' so the result is concat('a',"'",'b"c'). A null value becomes the text null.
   */
  private static String xpathLiteral(String value) {
    String s = String.valueOf(value);
    if (s.indexOf('\'') < 0) {
      return "'" + s + "'";
    }
    if (s.indexOf('"') < 0) {
      return "\"" + s + "\"";
    }
    StringBuffer buf = new StringBuffer("concat(");
    int start = 0;
    int idx;
    while ((idx = s.indexOf('\'', start)) >= 0) {
      // Each apostrophe closes the current single-quoted piece and is added back as a
      // double-quoted "'" argument.
      buf.append('\'').append(s.substring(start, idx)).append("',\"'\",");
      start = idx + 1;
    }
    buf.append('\'').append(s.substring(start)).append("')");
    return buf.toString();
  }

  protected void handleCategory_rename(HttpServletRequest req, HttpServletResponse response)
      throws ServletException, IOException {

    // Renaming keeps currentCategory, so the rename dialog is expanded with the category chosen in
    // the edit dialog.
    getCategoryEditDialog().setVisible(false);
    getCategoryRenameDialog().setVisible(true);
  }

  protected void handleCategory_save(HttpServletRequest req, HttpServletResponse response)
      throws ServletException, IOException {

    getCategoryRenameDialog().setVisible(false);
    // The new name comes from the rename dialog field bound to self::*; an empty name changes
    // nothing, yet currentCategory is still cleared.
    String newName = req.getParameter("self::*");
    if (newName == null) {
      throw new ServletException("no 'self::*' parameter passed to handleCategory_save");
    }
    if (newName.length() > 0) {
      if (currentCategory == null) {
        throw new ServletException("null current category in handleCategory_save");
      }
      DOMUtils.setTextContent(currentCategory,newName);
      // A parentless element came from CATEGORY_NEW, so it is appended under the first categories
      // element, which is then sorted.
      if (currentCategory.getParentNode() == null) {
        Element categories = (Element) XPath.findFirstNode(getUserConfig(), 
                                  "config/categories[1]");
        if (categories != null) {
          categories.appendChild(currentCategory);
          DOMUtils.sortChildren(categories);
        }
      }
      updateCategories();

    }
    // Cleared in every non-throwing path so the next dialog opens without a leftover category.
    currentCategory = null;
  }

  protected void handleCategory_delete(HttpServletRequest req, HttpServletResponse response)
      throws ServletException, IOException {

    getCategoryEditDialog().setVisible(false);
    Element categories = (Element) XPath.findFirstNode(getUserConfig(), 
                           "config/categories[1]");
    if (categories != null) {
      // Relies on currentCategory having been set by CATEGORY_EDIT, since delete is offered from
      // that dialog.
      categories.removeChild(currentCategory);
    }
    currentCategory = null;
    updateCategories();
  }

  protected void updateCategories() throws ServletException, IOException {
    // Stores the changed user configuration in the document cache, then reloads the category list
    // of the select view from it.
    DocumentCache.putDocument(getUserConfig());

    Loadable l = (Loadable) XPath.findFirstNode(addressContext, getCategorySelectView(), "//xhtml:select[@id='list'][1]");
    if (l != null) {
      l.onLoad(addressContext,null);
    }
  }

  protected void handleCustomFields_edit(HttpServletRequest req, HttpServletResponse response) 
      throws ServletException, IOException {

    changeState(EDITING_CUSTOM);
    response.getWriter().print(getCustomEditView());
    setCustomEditTitle();
  }

  protected void handleCustomFields_save(HttpServletRequest req, HttpServletResponse response)
      throws ServletException, IOException {

    // Edits are written only into a template that getCustomEditView loaded earlier, and the
    // template is cached after saving.
    if (templateDoc != null) {
      saveEdits(req, templateDoc);
      DocumentCache.putDocument(templateDoc);
    }
    route(req,response);
  }

  public XDocument getCategorySelectView() throws IOException {
    if (categorySelectView == null) {
      categorySelectView = getPage("category-select-view","category-select-view.xhtml");
      if (categorySelectView == null) {
        throw new IOException("view not found in getCategorySelectView");
      }
    }
    // The view is loaded once but expanded on each call with no context node, so it reflects the
    // current categories.
    DOMUtils.expandUsingXPathAttributes(categorySelectView, null, addressContext);
    return categorySelectView;
  }

  protected void setCategorySelectTitle() throws IOException {
    if (categorySelectTitle == null) {
      categorySelectTitle = getPage("category-select-title","category-select-title.xhtml");
    }
    setTitleDocument(categorySelectTitle);
  }


  public XDocument getCustomEditView() throws IOException {
    if (customEditView == null) {
      customEditView = getPage("custom-edit-view","custom-edit-view.xhtml");
      if (customEditView == null) {
        throw new IOException("view not found in getCustomEditView");
      }
    }
    // The template is fetched again on each call and kept in templateDoc for
    // handleCustomFields_save; the view is expanded against it only when it exists.
    templateDoc = getFileFromPackageWorkspace(ITEM_TEMPLATE + getDoctypeName());
    if (templateDoc != null) {
      DOMUtils.expandUsingXPathAttributes(customEditView, templateDoc.getDocumentElement(), addressContext);
    }
    return customEditView;
  }

  public void setCustomEditTitle() throws IOException {
    if (customEditTitle == null) {
      customEditTitle = getPage("custom-edit-title","custom-edit-title.xhtml");
    }
    setTitleDocument(customEditTitle);
  }

  public void setCustomEditMenu() throws IOException {
    if (customEditMenu == null) {
      customEditMenu = getPage("custom-edit-menu","custom-edit-menu.xhtml");
    }
    setMenu(customEditMenu);
  }
 
  public Dialog getItemDetailsDialog() throws IOException {
    if (itemDetailsDialog == null) {
      XDocument doc = getPage("item-details-dialog","item-details-dialog.xhtml");
      if (doc == null) {
        throw new IOException("view not found in getItemDetailsDialog");
      }
      // Callbacks are registered once, when the dialog is first built; expansion against the
      // current item runs on every call.
      doc.setCallback("action",defaultCallback);
      doc.setCallback("onclick",defaultCallback);
      doc.setCallback("onchange",defaultCallback);

      itemDetailsDialog = buildDialog(doc);
    }
    DOMUtils.expandUsingXPathAttributes(itemDetailsDialog.getDocument(), getCurrentItem(), addressContext);
    return itemDetailsDialog;
  }

  public Dialog getCategoryEditDialog() throws IOException {
    if (categoryEditDialog == null) {
      XDocument doc = getPage("category-edit-dialog","category-edit-dialog.xhtml");
      if (doc == null) {
        throw new IOException("view not found in getCategoryEditDialog");
      }
      doc.setCallback("onclick",defaultCallback);
      categoryEditDialog = buildDialog(doc);
    }
    // Expanded against currentCategory, which handleCategory_edit sets and which may be null.
    DOMUtils.expandUsingXPathAttributes(categoryEditDialog.getDocument(), currentCategory, addressContext);
    return categoryEditDialog;
  }

  public Dialog getCategoryRenameDialog() throws IOException {
    if (categoryRenameDialog == null) {
      XDocument doc = getPage("category-rename-dialog","category-rename-dialog.xhtml");
      if (doc == null) {
        throw new IOException("view not found in getCategoryRenameDialog");
      }
      doc.setCallback("action",defaultCallback);
      doc.setCallback("onclick",defaultCallback);
      categoryRenameDialog = buildDialog(doc);
    }
    // For a new category the context is the parentless element made by handleCategory_new.
    DOMUtils.expandUsingXPathAttributes(categoryRenameDialog.getDocument(), currentCategory, addressContext);
    return categoryRenameDialog;
  }
    
  public XDocument getDisplayDocument(XDocument dataDoc) throws IOException {

    // The viewer is made first, so the item shows even when the application was not open. A null
    // data document keeps the previously displayed item.
    XDocument view = getViewableDocument();
    if (dataDoc != null) {
      setCurrentItem(dataDoc.getDocumentElement());
      changeState(DISPLAYING_ITEM);
      setDisplayedDocument(getItemDisplayView());
      setItemDisplayTitle();
    }
    return view;
  }


  public void addItemsToList(ContentElement dir, String filterName, Element list)
      throws IOException {

    // The list is cleared first; a null directory leaves it empty and also skips the trailing
    // spacer row.
    DOMUtils.removeChildNodes(list);
    if (dir == null) {
      return;
    }

    xml handler = new xml();

    // Filtering is decided by the currentFilter field, not the parameter: All sets filterName to
    // null and every entry is listed.
    if ("All".equals(currentFilter)) {
      filterName = null;
    }

    NodeList nl = dir.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++) {
      ContentElement doc = (ContentElement) nl.item(i);
      ContentType cType = doc.getType();
      // Files whose qualified doctype differs from the address entry key are skipped.
      if (!DOCTYPE_NAME_NS.equals(cType.getXMLDoctypeNameNS())) {
        continue;
      }
      XDocument xdoc = handler.getDocument(doc);
      Element el = xdoc.getDocumentElement();

      Node n = null;
      if (filterName != null) {
        // With a filter, an entry is kept only if some category element text equals the filter
        // name.
        n = XPath.findFirstNode(addressContext, el,"address:category[text()=" + xpathLiteral(filterName) + "]");
      }
      if ( filterName == null || n != null ) {
        // The entry URL is URL-encoded so it can be used as the value parameter of ITEM_DISPLAY
        // and of NOTE_EDIT.
        String urlStr = URLEncoder.encode(xdoc.getURL().toString()); 
        String href = "ITEM_DISPLAY?value=" + urlStr;
        Node tr = list.getOwnerDocument().createElementNS("http://www.w3.org/1999/xhtml", "tr");
        Element td = list.getOwnerDocument().createElementNS("http://www.w3.org/1999/xhtml", "td");
        Element f = list.getOwnerDocument().createElementNS("http://www.w3.org/1999/xhtml", "font");
        f.setAttribute("size","-1");

        Element a = list.getOwnerDocument().createElementNS("http://www.w3.org/1999/xhtml", "a");
        a.setAttribute("href",href);
        // The label is last name, a comma and first name, e.g. Smith, John; with only a first name
        // it is John, and with neither it is -Unnamed-.
        String s = XPath.findString(addressContext, el,"address:name[@type='last']");
        if (s.length() > 0) {
          s += ", ";
        }
        s += XPath.findString(addressContext, el,"address:name[@type='first']");
        if (s.length() == 0) {
          s = "-Unnamed-";
        }
        DOMUtils.setTextContent(a,s);
        f.appendChild(a);
        td.appendChild(f);
        tr.appendChild(td);
        list.appendChild(tr);

        td = list.getOwnerDocument().createElementNS("http://www.w3.org/1999/xhtml", "td");
        td.setAttribute("align", "right");
        f = list.getOwnerDocument().createElementNS("http://www.w3.org/1999/xhtml", "font");
        f.setAttribute("size","-1");

        a = list.getOwnerDocument().createElementNS("http://www.w3.org/1999/xhtml", "a");
        a.setAttribute("href",href);
        // The primary contact is shown, or else the first contact if none is flagged.
        Element e = (Element) XPath.findFirstNode(addressContext, el,PRIMARY_CONTACT_PATH);
        if (e == null) {
          e = (Element) XPath.findFirstNode(addressContext, el,"address:contact[1]");
        }
        String value = DOMUtils.getTextContent(e);
        if (value != null && value.length() > 0)
          value += "&nbsp;" + ((EntityResolver) list.getOwnerDocument()).getValue(e.getAttribute("type")).charAt(0);
        DOMUtils.setTextContent(a, value);
        f.appendChild(a);
        td.appendChild(f);
        tr.appendChild(td);

        // A third column with a note icon is added only when the entry has a note element.
        if (XPath.findFirstNode(addressContext, el,"xoe:note[1]") != null) {
          td = list.getOwnerDocument().createElementNS("http://www.w3.org/1999/xhtml", "td");
          td.setAttribute("align", "right");
          a = list.getOwnerDocument().createElementNS("http://www.w3.org/1999/xhtml", "a");
          href = "NOTE_EDIT?item=" + urlStr;
          a.setAttribute("href",href);
          Element img = list.getOwnerDocument().createElementNS("http://www.w3.org/1999/xhtml", "img");
          img.setAttribute("src",getNoteIconURL().toString());
          img.setAttribute("border","0");
          a.appendChild(img);
          td.appendChild(a);
          tr.appendChild(td);
        }
      }
    }
    // Rows are sorted before the spacer row is added, so the spacer with height * always ends up
    // last.
    DOMUtils.sortChildren(list);
    Element tr = list.getOwnerDocument().createElementNS("http://www.w3.org/1999/xhtml", "tr");
    tr.setAttribute("height","*");
    list.appendChild(tr);

  }
}
