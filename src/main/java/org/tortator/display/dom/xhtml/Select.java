/*
 * Backs an XHTML select form control with an AWT widget chosen when the visual is made: a menu
 * that shows only its label, a drop-down Choice, or a List. In layout phase 1, xhtml:option
 * children are copied into the widget and into a parallel node list, so widget item i is list item
 * i. Options can also be generated from XPath results in onLoad or watch; these are inserted as
 * DOM children and picked up by the next layout. Each selection updates the selected index and
 * fires the onchange callback with the URL-encoded form value.
 */
package org.tortator.display.dom.xhtml;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Vector;

import kaffe.awt.AWT;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.dom.SimpleNodeList;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;
import org.tortator.core.xpath.XPathParser;
import org.tortator.display.dom.LayoutCursor;

public class Select
    extends org.tortator.display.dom.ViewElement
    implements FormElement, ItemListener, ActionListener
{//
  /**
   * Rows shown: 0 without multiple gives the label-only menu, 1 gives the drop-down, and anything
   * else gives a List. A multiple List without an explicit size attribute grows this to its item
   * count.
   */
  protected int size = 1;
  private String banner;
  /**
   * Option elements in widget order, so item i here is widget item i. It stays null until
   * resetList first runs, and a clone starts with null so it builds its own.
   */
  private SimpleNodeList list;
  private String label = "Menu";
  /**
   * Index of the current option. defaultSelected is the index resetValue returns to, taken from
   * the last option marked selected.
   */
  private int selected = 0;
  private int defaultSelected = selected;

  private boolean multiple = false;
  /**
   * Set once a numeric size attribute is parsed, which stops a multiple List from resizing itself
   * to all items.
   */
  private boolean forceSize = false;
  boolean enabled = true;

  public Select() {
  }

  /**
   * Fired by the List widget for an action on an item; it takes the same onchange path as a Choice
   * selection.
   */
  public void actionPerformed(ActionEvent e) {
    invokeCallback();
  }

  public Node cloneNode(boolean deep) {
    Select cp = (Select) super.cloneNode(deep);
    // The node list is not shared; resetList gives the clone a fresh one on its next layout.
    cp.list = null;
    cp.banner = banner;
    cp.label = label;
    cp.size = size;
    return cp;
  }

  protected void makeVis() {
    // The mode follows size and multiple at the moment the visual is made: size 0 gives the menu,
    // size 1 the Choice, and size 4 or any multiple select a List.
    if (size == 0 && !multiple) {
      makeMenu();
    }
    else if (size == 1 && !multiple) {
      makeChoice();
    }
    else {
      makeList();
    }
    // Applied after construction, so a disabled attribute set earlier takes effect on whichever
    // widget was made.
    vis.setEnabled(enabled);
  }

  static class ListRender
      extends java.awt.List
  {
    private final Select owner;

    /**
     * Width is the widest item. Height is the item count capped at owner.size; for example 5
     * items, size 3 and font height 14 give 3 * 15 = 45.
     */
    public Dimension preferredSize() {
      int linecnt = getItemCount();
      FontMetrics fm = getFontMetrics(getFont());

      int width = 0;
      for (int itm = 0; itm < linecnt; ++itm) {
        int cwid = fm.stringWidth(getItem(itm));
        if (cwid > width) {
          width = cwid;
        }
      }
      // If we are multiple select, we have to create
      // a size large enough for all entries, otherwise
      // the user won't see which ones are selected.
      if (owner.multiple && ! owner.forceSize) {
        // This changes the owner's size, so later calls see the full count; for example, 7 items
        // with multiple and no size attribute give size 7 and no cap below.
        owner.size = linecnt;
      }
      if (linecnt > owner.size) {
        linecnt = owner.size;
        // When rows are capped, the width gets 10 more pixels on top of the 10 always added.
        width += 10;
      }
      return new Dimension(width + 10, linecnt * (fm.getHeight() + 1));
    }

    ListRender(Select sel) {
      // Starts with one visible row; the layout size comes from the overridden preferredSize.
      super(1);
      owner = sel;
      setMultipleMode(owner.multiple);
    }
  }

  protected void makeList() {
    java.awt.List menulist = new ListRender(this);
    menulist.addActionListener(this);
    vis = menulist;
  }

  static class ChoiceRender
      extends java.awt.Choice
  {
    private final Select owner;

    /**
     * Width is the insets plus the widest of the selected item and all items, plus 10; height is
     * the insets plus one font line. For example, insets of 2 all round, a widest item of 60 and
     * font height 14 give 74 by 18.
     */
    public Dimension preferredSize() {
      Insets insets = AWT.extension.getInsets(this);
      int totWidth = insets.left + insets.right;
      int totHeight = insets.top + insets.bottom;

      FontMetrics fm = getFontMetrics(getFont());
      totHeight += fm.getHeight();

      int cwid = 0;
      String curItem = getSelectedItem();
      if (curItem != null) {
        cwid = fm.stringWidth(curItem);
      }
      for (int itm = 0, linecnt = getItemCount(); itm < linecnt; ++itm) {
        int curwid = fm.stringWidth(getItem(itm));
        if (curwid > cwid) {
          cwid = curwid;
        }
      }
      totWidth += cwid;
      totWidth += 10;
      return new Dimension(totWidth, totHeight);
    }

    ChoiceRender(Select sel) {
      owner = sel;
    }
  }

  static class MenuRender
      extends java.awt.Choice
  {
    private final Select owner;

    /**
     * Reports the label as the selected item whatever was picked, so the shown text and the size
     * both come from the label.
     */
    public String getSelectedItem() {
      return owner.label;
    }

    /**
     * Sized to the label alone, ignoring the items.
     */
    public Dimension preferredSize() {
      Insets insets = AWT.extension.getInsets(this);
      int totWidth = insets.left + insets.right;
      int totHeight = insets.top + insets.bottom;

      FontMetrics fm = getFontMetrics(getFont());
      totWidth += fm.stringWidth(owner.label);
      totHeight += fm.getHeight();

      return new Dimension(totWidth, totHeight);
    }

    MenuRender(Select sel) {
      owner = sel;
    }
  }

  protected void makeChoice() {
    java.awt.Choice menulist = new ChoiceRender(this);
    // Choice and menu report picks through itemStateChanged, while the List uses action events
    // instead.
    menulist.addItemListener(this);
    vis = menulist;
  }

  protected void makeMenu() {
    java.awt.Choice menulist = new MenuRender(this);
    menulist.addItemListener(this);
    vis = menulist;
  }

  public void setAttributeNS(String ns, String name, String val) {
    // Each recognised name is checked separately, and every attribute is still passed to the
    // superclass at the end.
    String localName = getLocalName(name);
    if (localName.equalsIgnoreCase("size")) {
      try {
        // A non-numeric size is logged and leaves both size and forceSize as they were.
        size = Integer.parseInt(val);
        forceSize = true;
      }
      catch (NumberFormatException ex) {
        Logger.log(this,ex);
      }
    }
    if (localName.equalsIgnoreCase("banner")) {
      banner = val;
    }
    if (localName.equalsIgnoreCase("label")) {
      label = val;
    }
    if (localName.equalsIgnoreCase("multiple")) {
      // Only the value "multiple" turns this on; nothing here turns it off again.
      if ("multiple".equalsIgnoreCase(val)) {
        multiple = true;
      }
    }
    if (localName.equalsIgnoreCase("disabled")) {
      // "disabled" or "true" disables the control and a null value re-enables it; any other value
      // leaves enabled as it was.
      if ("disabled".equalsIgnoreCase(val)
          || "true".equalsIgnoreCase(val)) {
        enabled = false;
      }
      else if (val == null) {
        enabled = true;
      }
    }
    // Only an xpath attribute with no namespace sets the option source; it is parsed once here and
    // evaluated in onLoad.
    if (localName.equalsIgnoreCase("xpath") && ns == null) {
      optionXPath = XPathParser.singleton.parse(val);
    }
    super.setAttributeNS(ns, name, val);
  }

  public void itemStateChanged(ItemEvent ie) {
    // Deselect events are ignored; only a selection updates state and fires onchange.
    if (ie.getStateChange() == ItemEvent.SELECTED) {
      Object itm = ie.getItem();
      if (itm instanceof Integer) {
        selected = ( (Integer) itm).intValue();
      }
      else if (itm instanceof String) {
        //kaffe sends the String of the selected item not the
        //index number as in the Java API.
        //get the selected index using getSelectedIndex
        int last_selected = selected;
        selected = ( (java.awt.Choice) vis).getSelectedIndex();

        // we check the trigger attribute for our
        // onchange trigger, if it exists, we restore
        // the contents of our last_selected value
        if( ((Element)list.item(selected)).hasAttributeNS("http://tortator.org/ns/2001","trigger") )
           selected = last_selected;

        // dataValue follows the pick, so options rebuilt later through addOptionToList select the
        // same one.
        dataValue = DOMUtils.getAssignedValue(list.item(selected));
      }
      // Runs for both event kinds, including a pick reverted by the trigger check.
      invokeCallback();
    }
  }

  private void invokeCallback() {
    // Builds the target as onchange?name=value with both parts URL-encoded; for example, onchange
    // "update", name "color" and value "dark red" give "update?color=dark+red". Without an
    // onchange attribute nothing is invoked.
    if (hasAttribute("onchange")) {
      String valueName = getAttribute("name");
      if (valueName == null) {
        valueName = "value";
      }
      invoke("onchange", getAttribute("onchange") + "?"
             + URLEncoder.encode(valueName) + "="
             + URLEncoder.encode(getFormValue()));
    }
  }

  public void mouseClicked(MouseEvent me) {

  }

  public void resetList() {
    // Empties the widget and the node list together so their indexes stay aligned.
    if (getVis() instanceof List)
      ((List) vis).removeAll();
    else
      ((java.awt.Choice) vis).removeAll();
    if (list == null) {
      list = new SimpleNodeList();
    }
    else {
      list.removeAllElements();
    }
  }

  protected XPath optionXPath;

  public void onLoad(XPathContext pcon, Node context) {

    // With neither XPath set, only the onload handler runs; when either is set, that handler is
    // not invoked here.
    if (dataXPath == null && optionXPath == null) {
      invoke("onload");
      return;
    }

    if (optionXPath != null) {
      Node optionContext = null;
      // A context-node attribute loads the option context from the package workspace and archive
      // named on the document element, instead of using the passed context. A failed fetch is
      // logged and leaves the context null.
      String ncontext = getAttributeNS("http://tortator.org/ns/2001", "context-node");
      if (ncontext != null) {
        String workspace = getOwnerDocument().getDocumentElement().getAttributeNS("http://tortator.org/ns/2001", "pkg-workspace");
        String archive = getOwnerDocument().getDocumentElement().getAttributeNS("http://tortator.org/ns/2001", "pkg-archive");
        try {
          optionContext = DocumentCache.fetchFromPackageWorkspace(ncontext, workspace, archive);

        }
        catch (IOException ex) {
          Logger.log(this,ex);
        }
      }
      else {
        optionContext = context;
      }
      if( optionContext == null)  {
        Logger.log(this,"onLoad: option context is null");
        Logger.log(this,"onLoad: this is "+org.tortator.core.util.XMLWriter.getXML(this));
      }
      else  {
        // Matched nodes become option children through buildNewOptions; they reach the widget on
        // the next phase-1 layout.
        NodeList nodes = XPath.findNodes(pcon, optionContext , optionXPath);
        if (nodes != null) {
          buildNewOptions(nodes);
        }
        else  {
          Logger.log(this,"onLoad: no option nodes found");
        }
      }
    }

    // Only the first matched node supplies the data value, which then decides the selected option
    // in addOptionToList.
    if( dataXPath != null && context != null )  {
      NodeList nodes = XPath.findNodes(pcon, context , dataXPath);
      if (nodes != null && nodes.getLength()>0)  {
        dataValue = DOMUtils.getAssignedValue(nodes.item(0));
      }
      else
        Logger.log(this,"onLoad: no data nodes found");
    }
  }

  /**
   * Options this element generated, kept so a rebuild removes exactly those and leaves authored
   * options in place.
   */
  private Vector builtOptions;
  private void buildNewOptions(NodeList nodes)  {
    if (nodes == null)
      return;
    if (builtOptions != null)  {
      for(Enumeration e=builtOptions.elements();e.hasMoreElements();)  {
        removeChild((Element)e.nextElement());
      }
      builtOptions.removeAllElements();
    }

    Node insertBefore = null;
    // insert-before holds a child index and must be a decimal integer, since Integer.valueOf
    // throws otherwise. An index at or past the child count leaves insertBefore null, so new
    // options are appended.
    String insertBeforeNodeAt = getAttributeNS("http://tortator.org/ns/2001","insert-before");
    if( insertBeforeNodeAt != null )  {
      int insertIndex = Integer.valueOf(insertBeforeNodeAt).intValue();
      NodeList children = getChildNodes();
      if( insertIndex < children.getLength() )  {
        insertBefore = children.item(insertIndex);
      }
    }

    for(int i=0; i < nodes.getLength(); i++)  {
      Node node = nodes.item(i);
      Element newOption = null;
      // XHTML option elements are deep-copied as they are. Any other node is wrapped in a new
      // option whose text comes from getBanner with the banner attribute and whose value is the
      // node's string value.
      if( node.getNodeType() == Node.ELEMENT_NODE
          && "option".equals(node.getNodeName())
          && "http://www.w3.org/1999/xhtml".equals(node.getNamespaceURI()))  {
        newOption = (Element)node.cloneNode(true);
      }
      else  {
        newOption = getOwnerDocument().createElementNS("http://www.w3.org/1999/xhtml","option");
        DOMUtils.setAssignedValue(newOption,DOMUtils.getBanner(node,banner));
        newOption.setAttribute("value", XPath.findString(node,"self::*") );
      }
      addNewOption(newOption, insertBefore);
    }
  }
  private void addNewOption(Node o, Node insertBefore)  {
    if( builtOptions == null )
      builtOptions = new Vector();
    builtOptions.addElement(o);
    // A null reference node makes DOM insertBefore append. All generated options go before the
    // same child, so they keep their order.
    insertBefore(o, insertBefore);
    return;
  }
  public void addOptionToList(Element nd) {
    // Adds the option's text to the widget and the node at the same position in list; only the
    // Choice branch applies the selected attribute.
    String txt = DOMUtils.getAssignedValue(nd);
    Component comp = getVis();
    if (comp instanceof List) {
      ((List) comp).addItem(txt);
    }
    else if (comp instanceof java.awt.Choice) {
      ((java.awt.Choice) comp).addItem(txt);

      // if a dataValue exists we use it as the indicator of what
      // should be checked, we need to set the attribute selected
      // and let the default logic below take care of it
      if( dataValue != null )  {
        // An option matches dataValue by its value attribute, or by its text when it has none. A
        // matching option gains selected and a non-matching one loses it.
        if( ( nd.hasAttribute("value") && dataValue.equals(nd.getAttribute("value"))) ||
            (!nd.hasAttribute("value") && dataValue.equals(txt)) )  {
          nd.setAttribute("selected","true");
        }
        else if( nd.hasAttribute("selected") )  {
          nd.removeAttribute("selected");
        }
      }

      // Any non-null selected attribute counts as selected; with several, the last one added wins
      // and becomes the reset default.
      if (nd.getAttribute("selected") != null) {
        ( (java.awt.Choice) comp).select(txt);
        selected = ( (java.awt.Choice) comp).getSelectedIndex();
        defaultSelected = selected;
      }
    }
    // Appended in every branch, which keeps list parallel to the widget items.
    list.appendChild(nd);
  }

  protected void setList(NodeList lst) {
    resetList();
    if (lst != null) {
      int nit = lst.getLength();
      for (int i = 0; i < nit; ++i) {
        addOptionToList( (Element) lst.item(i));
      }
    }
    // Applied once all items are in, so the index exists in the widget; a pick past the end of
    // fewer items falls back to the first one.
    if (selected >= list.getLength()) {
      selected = 0;
    }
    if (vis instanceof List) {
      ( (List) vis).select(selected);
    }
    else if (vis instanceof java.awt.Choice) {
      ( (java.awt.Choice) vis).select(selected);
    }
  }

  public void layout(LayoutCursor c) {
    style = c.style;
    if (c.isPhase1()) {
      // Options are rebuilt only in phase 1, and only when option children exist, so an element
      // with none keeps its current items.
      NodeList lst = XPath.findNodes(this, OPTION_PATH);
      if (lst.getLength() > 0) {
        setList(lst);
      }
    }
    super.layout(c);
  }

  protected static final XPath OPTION_PATH =
      XPathParser.singleton.parse("xhtml:option");

  /**
   * Returns the selected option's value attribute, falling back to the widget's item text, or null
   * when disabled. Reading it also refreshes selected from the widget.
   */
  public String getFormValue() {
    if (!enabled) {
      return null;
    }
    if (vis instanceof java.awt.Choice) {
      java.awt.Choice comp = (java.awt.Choice) vis;
      selected = comp.getSelectedIndex();
      // none, or several of a multiple list: nothing is sent
      if (selected < 0) {
        return null;
      }
      // The list index matches the widget index because both were filled together in
      // addOptionToList.
      String val = ((Element)list.item(selected)).getAttribute("value");
      if(val == null)  {
        val = comp.getSelectedItem();
      }
      return(val);
    }
    else if (vis instanceof List) {
      List comp = (List) vis;
      selected = comp.getSelectedIndex();
      // none, or several of a multiple list: nothing is sent
      if (selected < 0) {
        return null;
      }
      String val = ((Element)list.item(selected)).getAttribute("value");
      if(val == null)  {
        val = comp.getSelectedItem();
      }
      return(val);
    }
    else {
      return null;
    }
  }

  public String getText() {
    return null;
  }

  /**
   * Rebuilds generated options from the given nodes, as onLoad's option step does, without
   * evaluating any XPath.
   */
  public void watch(NodeList nodes) {
    buildNewOptions(nodes);
  }

  /**
   * Value from the data XPath or the last pick, matched against options in addOptionToList; null
   * leaves the selected attributes to decide.
   */
  protected String dataValue;

  /**
   * Restores defaultSelected, the index of the last option marked selected when the list was
   * built.
   */
  public void resetValue() {
    if (vis instanceof List) {
      // a multiple list drops the other selections first
      int[] picked = ((List) vis).getSelectedIndexes();
      for (int i = 0; i < picked.length; i++) {
        ((List) vis).deselect(picked[i]);
      }
      ( (List) vis).select(defaultSelected);
    }
    else if (vis instanceof java.awt.Choice) {
      ( (java.awt.Choice) vis).select(defaultSelected);
    }
  }

  // the select element doesn't have a value
  // it's simply its inner content
  public XPath getXPath()  {
    return null;
  }
}
