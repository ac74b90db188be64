/*
 * Serves a calendar of appointment items on top of a generic data editor it extends, and acts on
 * HTTP GET actions named by the request's path info. GOTO actions move the shared date held by
 * CurrentDate, or switch among day, week, month and date-picker views. After each one, update
 * prints either the picker or the appointment list and then resets the title strip. The list is
 * built by scanning the data directory for appointment documents whose stored date falls in the
 * span the current view shows. Start and end times are edited through one dialog. It is filled
 * from whichever time element the last SET_START_TIME or SET_END_TIME request chose, and
 * SET_TIME_SAVE writes back into that same element.
 */
package org.tortator.calendar;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.Stash;
import org.tortator.core.content.text.xml;
import org.tortator.core.dom.SimpleNodeList;
import org.tortator.core.dom.XDocument;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceFactory;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;
import org.tortator.core.xpath.XPathParser;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.display.dom.IViewableDocumentBuilder;
import org.tortator.display.dom.xhtml.Dialog;

/**
 * Every instance navigates the one static date in CurrentDate, while view state, cached page
 * elements and the item being edited are held per instance.
 */
class Main extends org.tortator.editor.data.Main implements ServiceFactory, IViewableDocumentBuilder {

  public static final String DOCTYPE_NAME = "appt";
  public static final String CALENDAR_NS = "http://tortator.org/ns/calendar/2001";
  public static final String CALENDAR_NS_PREFIX = "cal";
  /**
   * Namespace and element name joined by '^'; getItemSelectView compares this against each file
   * type's getXMLDoctypeNameNS to pick out appointment files.
   */
  public static final String DOCTYPE_NAME_NS = CALENDAR_NS+"^"+DOCTYPE_NAME;
  	
  /**
   * Relative to an appointment's root element; they resolve only through calContext, where init
   * binds the cal prefix.
   */
  protected static final XPath DAY_PATH = XPathParser.singleton.parse(CALENDAR_NS_PREFIX+":date/@day");
  protected static final XPath MONTH_PATH = XPathParser.singleton.parse(CALENDAR_NS_PREFIX+":date/@month");
  protected static final XPath YEAR_PATH = XPathParser.singleton.parse(CALENDAR_NS_PREFIX+":date/@year");
  
  // view states.
  protected static final String DAY_VIEW = "day";
  protected static final String WEEK_VIEW = "week";
  protected static final String MONTH_VIEW = "month";
  protected static final String GOTO_VIEW = "goto";
  
  private final XPathContext calContext = new XPathContext();
  
  /**
   * previousView holds the view that setCurrentView last replaced; it is used to leave the picker
   * and to label the picker's today button.
   */
  protected String currentView, previousView;
  protected Element dateField;
  protected Element daySelectFrame;
  protected XDocument daySelectDoc;
  protected Element currentDayBox;
  protected Element lastAnchor, nextAnchor;
  
  protected int selectedHour = 0;
  
  protected Element titleField;
  protected XDocument dateSelectView;
  protected Element yearField;
  protected NodeList monthBoxes;
  protected Element currentMonthBox;
  protected Element todayButton;
  /**
   * The date shown before the picker opened; non-null only while the picker is showing.
   */
  protected Date previousDate;
  protected Element currentStartTime, currentEndTime;
  protected Dialog timeSetDialog;
  /**
   * The start or end element that the time dialog is filling and that SET_TIME_SAVE saves into.
   */
  protected Element timeBeingSet;
  
  public IService newInstance() {
    return new Main();
  }

  public XDocument getViewableDocument( ContentElement element ) throws IOException {
    return null;
  }
    
  public void init( Document doc ) throws Exception {
	super.init(doc);
    // The prefix is bound before the context is handed to the superclass, so paths that use cal:
    // resolve from then on.
    calContext.definePrefix(CALENDAR_NS_PREFIX, CALENDAR_NS); 
    setXPathContext(calContext);
  }
  
  protected String[] getServletFunctionalities() {
	return new String[]{"contenthandler"};
  }
  
  protected String[] getServletInterfaces(String functionality) {
	// Only the "contenthandler" functionality gets an interface list; any other name yields null.
	if (functionality.equals("contenthandler")) {
	  return new String[]{IViewableDocumentBuilder.INTERFACE};
	} else {
	  return null;
	}
  }
  
  protected String[] getServletFeatures(String functionality) {
	if (functionality.equals("contenthandler")) {
	  return new String[]{};
	} else {
	  return null;
	}
  }
  
  /**
   * MENU_OPTIONS replaces the action with the "value" parameter. MENU_HIDE and MENU_SHOW go to
   * super.doGet.
   */
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	response.setContentType("text/html");
	String pathInfo = request.getPathInfo();  // action may be selected from menu options.
	// A menu choice arrives as MENU_OPTIONS with the real action in the "value" parameter.
	if ("MENU_OPTIONS".equals(pathInfo)) {
	   pathInfo= request.getParameter("value");
	}
	// Every action starting with GOTO is routed to handleGoto, including ones it does not name.
	if (pathInfo.startsWith("GOTO")) {
	  handleGoto(pathInfo, request, response);
	} else if (pathInfo.equals("SET_START_TIME")) {
	  // The target element is assigned first because getTimeSetDialog fills the dialog's fields
	  // from timeBeingSet.
	  timeBeingSet=currentStartTime;
	  getTimeSetDialog().setVisible(true);
	} else if (pathInfo.equals("SET_END_TIME")) {
	  timeBeingSet=currentEndTime;
	  getTimeSetDialog().setVisible(true);
	} else if (pathInfo.equals("SET_NO_TIME")) {
	  getTimeSetDialog().setVisible(false);
	  // Writes "--" into both hours and minutes of start and end, marking the appointment as
	  // having no time.
	  setTime("--","--","--","--");
	  response.getWriter().print(getItemEditView());
	} else if (pathInfo.equals("SET_TIME_SAVE")) {
	  getTimeSetDialog().setVisible(false);
	  // Calls the superclass saveEdits directly, so this class's override and its no-subject
	  // default are not applied here.
	  super.saveEdits(request, timeBeingSet);
	  response.getWriter().print(getItemEditView());
	} else if (pathInfo.equals("SET_TIME_CANCEL")) {
	  getTimeSetDialog().setVisible(false);
	} else {
	  super.doGet(request, response);
	}
  }
  
  protected void setItemSelectTitle() throws IOException {
	setNavigationTitle();
  }
  
  protected void handleItem_select(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	// On the first item selection, day view becomes the default.
	if (currentView==null) setCurrentView(DAY_VIEW);
	super.handleItem_select(request, response);
  }
  
  protected void restoreTitle() throws IOException {
	if (EDITING_ITEM.equals(super.currentState)) {
	  // While an item is being edited, the picker keeps its plain "goto_date" title instead of the
	  // item-edit title.
	  if (GOTO_VIEW.equals(currentView)) {
		setSimpleTitle(getItemEditView().getValue("goto_date"));
	  } else {
		setItemEditTitle();
	  }
	} else if (EDITING_NOTE.equals(super.currentState)) {
	  setNoteEditTitle();
	} else {
	  setTitle();
	}
  }
  
  protected void handleMenu() throws ServletException, IOException {
	super.handleMenu();
  }

  /**
   * Each branch only changes date or view state; the shared update at the end prints the matching
   * page. Any unrecognised GOTO action falls back to day view.
   */
  protected void handleGoto(String action, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	if ("GOTO_LAST_WEEK".equals(action)) {
	  CurrentDate.setLastWeek();
	} else if ("GOTO_NEXT_WEEK".equals(action)) {
	  CurrentDate.setNextWeek();
	} else if ("GOTO_LAST_MONTH".equals(action)) {
	  CurrentDate.setLastMonth();
	} else if ("GOTO_NEXT_MONTH".equals(action)) {
	  CurrentDate.setNextMonth();	
	} else if ("GOTO_LAST_YEAR".equals(action)) {
	  CurrentDate.setLastYear();
	} else if ("GOTO_NEXT_YEAR".equals(action)) {
		CurrentDate.setNextYear();
	} else if ("GOTO_TODAY".equals(action)) {
	  CurrentDate.setDate(new Date()); 
	  // Today also closes the picker and returns to the view that opened it.
	  if (GOTO_VIEW.equals(currentView)) {
	    // we're showing the date picker, back out for this too
	    setCurrentView(previousView);
	  }
	} else if ("GOTO_DAY".equals(action)) {
	  // The value is a weekday from 1 for Sunday to 7 for Saturday, applied within the current
	  // week.
	  CurrentDate.setCurrentDayOfWeek(Integer.valueOf(request.getParameter("value")).intValue());
	} else if ("GOTO_MONTH".equals(action)) {
	  // The value is a 0-based month index, kept in the same year and on the same day.
	  CurrentDate.setMonth(Integer.valueOf(request.getParameter("value")).intValue());
	} else if ("GOTO_WEEK_VIEW".equals(action)) {
	  setCurrentView(WEEK_VIEW);
	} else if ("GOTO_MONTH_VIEW".equals(action)) {
	  setCurrentView(MONTH_VIEW);
	} else if ("GOTO_DATE".equals(action)) {
      setCurrentView(GOTO_VIEW);
	} else if ("GOTO_CANCEL".equals(action)) {
	  // Restores the date from before the picker opened, then returns to the previous view.
	  if (previousDate!=null) {
	    CurrentDate.setDate(previousDate);
	    previousDate=null;
	  }
      setCurrentView(previousView);
	} else {	// default view is DAY
	  setCurrentView(DAY_VIEW);
	}
	update(request, response);
  }
  
  /**
   * For example, going from day view to GOTO_DATE leaves previous=day and current=goto.
   * GOTO_CANCEL then leaves previous=goto and current=day.
   */
  protected void setCurrentView(String view) {
	// Leaving the date picker by any way but cancel keeps the date reached.
	if (!GOTO_VIEW.equals(view)) previousDate=null;
	previousView=currentView;
	currentView=view;
  }
  
  protected void update(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    if (GOTO_VIEW.equals(currentView)) {
      response.getWriter().print(getDateSelectView());
    } else {
      response.getWriter().print(getItemSelectView());
    }
    // The title is set after the body is written, and it uses the same currentView check to choose
    // between the picker title and the navigation title.
    setTitle();
  }
  
  protected XDocument getDateSelectView() throws IOException {
    // The template is loaded and its year, month and today elements are located only once; later
    // calls just refresh their contents.
    if (dateSelectView==null) {
	  dateSelectView = getRelativeDocument("date-select-view.xhtml");
	  if (dateSelectView==null) throw new IOException("view not found in getDateSelectView");
	  yearField = (Element)XPath.findFirstNode(calContext, dateSelectView, "xhtml:html/xhtml:body/xhtml:table/xhtml:tr/xhtml:td/xhtml:b[1]");
	  monthBoxes = XPath.findNodes(calContext, dateSelectView, "xhtml:html/xhtml:body/xhtml:table/xhtml:tr/xhtml:td/xhtml:table[@id='months']/xhtml:tr/xhtml:td");
    todayButton = (Element)XPath.findFirstNode(calContext, dateSelectView, "xhtml:html/xhtml:body/xhtml:table/xhtml:tr/xhtml:td/xhtml:input[2]");
	}
	// Remembers the date shown before the picker opened, so GOTO_CANCEL can restore it. It stays
	// set until the picker is left.
	if (previousDate==null) previousDate=CurrentDate.getDate();
	DOMUtils.setTextContent(yearField, Integer.toString(CurrentDate.getYear()));
	highlightMonthBox();
	// The today button's label follows the view that opened the picker, using the "today",
	// "this_week" or "this_month" strings from the template.
	if (DAY_VIEW.equals(previousView)) {
	  todayButton.setAttributeNS(null, "value", dateSelectView.getValue("today"));
	} else if (WEEK_VIEW.equals(previousView)) {
	  todayButton.setAttributeNS(null, "value", dateSelectView.getValue("this_week"));
	} else if (MONTH_VIEW.equals(previousView)) {
		todayButton.setAttributeNS(null, "value", dateSelectView.getValue("this_month"));
	}
	return dateSelectView;
  }
  
  protected void highlightMonthBox() throws IOException {	   					
	if (monthBoxes!=null) {  	
      // unhighlight previous
      Element previousMonthBox = currentMonthBox;
	    // Box positions must follow Calendar.MONTH order, January first, because the 0-based month
	    // selects the box. The recolouring runs only when the box changes, and each box's first
	    // child's first child is taken as the text element to colour.
	    currentMonthBox = (Element)monthBoxes.item(CurrentDate.getMonth());
  	  if (currentMonthBox!=null && previousMonthBox!=currentMonthBox) { 
	  	currentMonthBox.setAttributeNS(null, "bgcolor", "black");
	  	Element b = (Element)currentMonthBox.getFirstChild().getFirstChild();
	  	if (b!=null) b.setAttributeNS(null, "color", "white");
	    if (previousMonthBox!=null) {
	  	  previousMonthBox.setAttributeNS(null, "bgcolor", "white");
	  	  b = (Element)previousMonthBox.getFirstChild().getFirstChild();
      if (b!=null) b.removeAttributeNS(null, "color");
	    }
  	  }
	}
  }
  
  /**
   * Lists the appointments of the day, week or month shown, by date and start time, each linked
   * to its display.
   */
  protected XDocument getItemSelectView() throws IOException {
    // Rebuilds the list table from scratch on each call.
    XDocument view = super.getItemSelectView();
    Element list = (Element)XPath.findFirstNode(calContext, view, "//xhtml:table[@id='list'][1]");
    DOMUtils.removeChildNodes(list);
    // Keys are strings that join the midnight millisecond value, the time text and the file URL.
    // Rows therefore sort by those texts in turn, and the URL keeps appointments with equal date
    // and time from replacing each other.
    TreeMap rows = new TreeMap();
    ContentElement dir = Stash.fetch(getDataDir());
    NodeList files = dir == null ? new SimpleNodeList() : dir.getChildNodes();
    String shown = span(CurrentDate.getCalendar());
    xml reader = new xml();
    for (int i = 0; i < files.getLength(); i++) {
      ContentElement file = (ContentElement)files.item(i);
      if (!DOCTYPE_NAME_NS.equals(file.getType().getXMLDoctypeNameNS())) continue;
      Element appt = reader.getDocument(file).getDocumentElement();
      Calendar when = Calendar.getInstance();
      // Clearing first leaves the time at midnight, so the millisecond value depends only on the
      // stored date. The stored month is 0-based, as written by createNewItem.
      when.clear();
      when.set(Integer.parseInt(XPath.findString(calContext, appt, YEAR_PATH)), Integer.parseInt(XPath.findString(calContext, appt, MONTH_PATH)),
               Integer.parseInt(XPath.findString(calContext, appt, DAY_PATH)));
      // Skips appointments outside the span shown; see span.
      if (!span(when).equals(shown)) continue;
      String time = XPath.findString(calContext, appt, "concat(cal:start/@hours,':',cal:start/@minutes,' - ',cal:end/@hours,':',cal:end/@minutes)");
      Element tr = view.createElementNS("http://www.w3.org/1999/xhtml", "tr");
      Element td = (Element)tr.appendChild(view.createElementNS("http://www.w3.org/1999/xhtml", "td"));
      // Outside day view the day of month is prefixed, for example "12 9:00 - 10:00".
      DOMUtils.setTextContent(td, (DAY_VIEW.equals(currentView) ? "" : when.get(Calendar.DAY_OF_MONTH) + " ") + time);
      Element a = (Element)tr.appendChild(view.createElementNS("http://www.w3.org/1999/xhtml", "td")).appendChild(view.createElementNS("http://www.w3.org/1999/xhtml", "a"));
      // The link's action is ITEM_DISPLAY, with the file URL URL-encoded in the "value" parameter.
      a.setAttribute("href", "ITEM_DISPLAY?value=" + URLEncoder.encode(file.getURL().toString()));
      DOMUtils.setTextContent(a, XPath.findString(calContext, appt, "cal:subject"));
      rows.put(when.getTimeInMillis() + time + file.getURL(), tr);
    }
    for (Iterator it = rows.values().iterator(); it.hasNext();) list.appendChild((Element)it.next());
    return view;
  }

  /**
   * The day, the Sunday that starts the week, or the month shown that a date falls in.
   */
  private String span(Calendar date) {
    // Works on a clone so that the caller's calendar is not moved. In week view a Wednesday (4) on
    // day 10 is shifted by 1-4 = -3 days to Sunday the 7th. The key is year-month-day with a
    // 0-based month; month view drops the day, so every date in a month gives the same key.
    Calendar c = (Calendar)date.clone();
    if (WEEK_VIEW.equals(currentView)) c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
    return c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + (MONTH_VIEW.equals(currentView) ? "" : "-" + c.get(Calendar.DAY_OF_MONTH));
  }

  /**
   * The time dialog and "no time" work on the start and end of the appointment opened.
   */
  protected void setCurrentItem(Node item) {
    super.setCurrentItem(item);
    // Caches the item's start and end elements for setTime and the time dialog.
    if (item != null) {
      currentStartTime = (Element)XPath.findFirstNode(calContext, item, CALENDAR_NS_PREFIX+":start");
      currentEndTime = (Element)XPath.findFirstNode(calContext, item, CALENDAR_NS_PREFIX+":end");
    }
  }

  public XDocument getItemEditView() throws IOException {
    // Clears the superclass's itemEditView field before asking the superclass for the view.
    super.itemEditView=null;
    return super.getItemEditView();
  }
  
  protected String getItemNamespaceURI() {
	return CALENDAR_NS;
  }
  
  protected String getDoctypeName() {
	return DOCTYPE_NAME;
  }
  
  protected void setTitle() throws IOException {
	if (GOTO_VIEW.equals(currentView)) {
      setSimpleTitle(getItemEditView().getValue("goto_date"));
	} else {
	  setNavigationTitle();
	}
  }
  
  protected void setSimpleTitle(String title) throws IOException{
	// The title template and its text element are located once and reused.
	if (titleField==null) {
	  XDocument simpleTitle = getPage("simple-title", "simple-title.xhtml");
	  if (simpleTitle==null) throw new IOException("simple-title not found in setSimpleTitle");
	  titleField = (Element)XPath.findFirstNode(calContext, simpleTitle, "xhtml:html/xhtml:body/xhtml:table/xhtml:tr/xhtml:td/xhtml:font");
	}
	DOMUtils.setTextContent(titleField, title);
	setTitleDocument(titleField.getOwnerDocument());
  }
  
  protected void setNavigationTitle() throws IOException {
	// The navigation template's date text, day strip frame and back and forward anchors are
	// located once and then updated on every call.
	if (dateField==null) {
	  XDocument navigationTitle = getPage("navigation-title", "navigation-title.xhtml");
	  if (navigationTitle==null) throw new IOException("navigation-title not found in setNavigationTitle");
	  dateField = (Element)XPath.findFirstNode(calContext, navigationTitle, "xhtml:html/xhtml:body/xhtml:table/xhtml:tr/xhtml:td/xhtml:font/xhtml:b[1]");
	  daySelectFrame = (Element)XPath.findFirstNode(calContext, navigationTitle, "xhtml:html/xhtml:body/xhtml:table/xhtml:tr/xhtml:td/xhtml:iframe[1]");
      lastAnchor = (Element)XPath.findFirstNode(calContext, navigationTitle, "xhtml:html/xhtml:body/xhtml:table/xhtml:tr/xhtml:td/xhtml:a[1]");
	  nextAnchor = (Element)XPath.findFirstNode(calContext, navigationTitle, "xhtml:html/xhtml:body/xhtml:table/xhtml:tr/xhtml:td/xhtml:a[2]"); 
	}
	// In day view with day 5 this yields the month string, "&nbsp;5,&nbsp;", then the year; other
	// views leave out the day.
	String dateText = CurrentDate.getMonthAsString()+"&nbsp;";
	if (DAY_VIEW.equals(currentView)) dateText+=Integer.toString(CurrentDate.getDayOfMonth())+",&nbsp;";
	dateText+=Integer.toString(CurrentDate.getYear());
	DOMUtils.setTextContent(dateField, dateText);
	// Day view highlights today's weekday and shows the day strip, and its arrows step a week.
	// Week view also steps a week but hides the strip. Month view steps a month.
	if (DAY_VIEW.equals(currentView)) {
      highlightDayBox(CurrentDate.getDayOfWeek());
	  ((DocumentViewer)daySelectFrame).setDocument(daySelectDoc);
	  lastAnchor.setAttributeNS(null, "href", "GOTO_LAST_WEEK");
	  nextAnchor.setAttributeNS(null, "href", "GOTO_NEXT_WEEK");
	} else if (WEEK_VIEW.equals(currentView)) {
	  lastAnchor.setAttributeNS(null, "href", "GOTO_LAST_WEEK");
      nextAnchor.setAttributeNS(null, "href", "GOTO_NEXT_WEEK");
      ((DocumentViewer)daySelectFrame).setDocument(null);
	} else if (MONTH_VIEW.equals(currentView)) {
	  lastAnchor.setAttributeNS(null, "href", "GOTO_LAST_MONTH");
      nextAnchor.setAttributeNS(null, "href", "GOTO_NEXT_MONTH");
      ((DocumentViewer)daySelectFrame).setDocument(null);
	}
	setTitleDocument(dateField.getOwnerDocument());
  }
  
  protected void highlightDayBox(int day) throws IOException {   					
	// If the page cannot be loaded, the rest is skipped and nothing is highlighted.
	if (daySelectDoc==null)	daySelectDoc = getPage("day-select-view", "day-select-view.xhtml");
	if (daySelectDoc!=null) {  	
	  // colorize current date
      String target = "xhtml:html/xhtml:body/xhtml:table/xhtml:tr/xhtml:td["+day+"]";
      // unhighlight previous
      Element previousDayBox = currentDayBox;
	    // XPath positions are 1-based, so day 1 picks the first cell; this matches
	    // Calendar.DAY_OF_WEEK, where Sunday is 1.
	    currentDayBox = (Element)XPath.findFirstNode(calContext, daySelectDoc, target);
  	  if (currentDayBox!=null && previousDayBox!=currentDayBox) { 
	  	currentDayBox.setAttributeNS(null, "bgcolor", "black");
	  	Element b = (Element)currentDayBox.getFirstChild().getFirstChild();
	  	if (b!=null) b.setAttributeNS(null, "color", "white");
	    if (previousDayBox!=null) {
	  	  previousDayBox.setAttributeNS(null, "bgcolor", "white");
	  	  b = (Element)previousDayBox.getFirstChild().getFirstChild();
      if (b!=null) b.removeAttributeNS(null, "color");
	    }
  	  }
	}
  }
  
  public Dialog getTimeSetDialog() throws IOException {
	// The dialog is built once, but it is refilled from timeBeingSet on every call.
	if (timeSetDialog == null) {
	  XDocument timeSet = getPage("time-set-dialog", "time-set-dialog.xhtml");
	  if (timeSet==null) throw new IOException("view not found in getTimeSetDialog");
	  // route this document's actions and clicks to the servlet's default callback
	  timeSet.setCallback("action", defaultCallback);
	  timeSet.setCallback("onclick", defaultCallback);
	  timeSetDialog = buildDialog(timeSet);
	}
	DOMUtils.expandUsingXPathAttributes(timeSetDialog.getDocument(), timeBeingSet, calContext);
	return timeSetDialog;
  }
  
  protected boolean foundData(Node data, String value)  {
    // True only when both the node and the value are non-null.
    if (data!=null && value!=null) return true;
    return false;
  }
  
  protected String getFileNamePrefix(XDocument doc) {
    StringBuffer buf = new StringBuffer();
    // Concatenates the day, month and year attribute values with spaces turned into underscores,
    // then encodes the result as a name; for example, day 5 and month 11 start the prefix with
    // "511".
    buf.append(XPath.findString(calContext, doc.getDocumentElement(), DAY_PATH).replace(' ','_'));
    buf.append(XPath.findString(calContext, doc.getDocumentElement(), MONTH_PATH).replace(' ','_'));
    buf.append(XPath.findString(calContext, doc.getDocumentElement(), YEAR_PATH).replace(' ','_'));
    return ContentElement.encodeName(buf.toString());
  }
  
 protected void createNewItem() throws ServletException, IOException {
	super.createNewItem();
	// Stamps the new item with the shared date. The month goes in 0-based, as CurrentDate.getMonth
	// returns it.
	setCurrentItemDate(CurrentDate.getMonth(), CurrentDate.getDayOfMonth(), CurrentDate.getYear());
    currentStartTime = (Element)XPath.findFirstNode(calContext, getCurrentItem(), CALENDAR_NS_PREFIX+":start");
	currentEndTime = (Element)XPath.findFirstNode(calContext, getCurrentItem(), CALENDAR_NS_PREFIX+":end");
	// A non-zero selectedHour gives a one-hour slot: 9 writes start 9:00 and end 10:00.
	if (selectedHour!=0) {
	  setTime(Integer.toString(selectedHour), "00", Integer.toString(selectedHour+1), "00");
	}
 }
 
 protected void setCurrentItemDate(int month, int day, int year) {
	setCurrentItemDate(Integer.toString(month), Integer.toString(day), Integer.toString(year));
 }
 
 /**
  * The parameter order is month, day, year; each value replaces the text of the matching date
  * attribute.
  */
 protected void setCurrentItemDate(String month, String day, String year) {
	DOMUtils.setTextContent(XPath.findFirstNode(calContext, getCurrentItem(), CALENDAR_NS_PREFIX+":date/@month"), month);
    DOMUtils.setTextContent(XPath.findFirstNode(calContext, getCurrentItem(), CALENDAR_NS_PREFIX+":date/@day"), day);
    DOMUtils.setTextContent(XPath.findFirstNode(calContext, getCurrentItem(), CALENDAR_NS_PREFIX+":date/@year"), year);
 }
  
  protected boolean saveEdits(HttpServletRequest request,	Node currentItem) throws IOException {
    boolean result = super.saveEdits(request, currentItem);
    String title = request.getParameter(CALENDAR_NS_PREFIX+":subject");
    // An empty or absent subject parameter is replaced by the edit view's "no_subject" text after
    // the superclass has saved.
    if (title==null || title.length()==0)
      DOMUtils.setTextContent(XPath.findFirstNode(calContext, getCurrentItem(), CALENDAR_NS_PREFIX+":subject"), 
        getItemEditView().getValue("no_subject"));
    return result;
  }
  
  /**
   * Relies on currentStartTime and currentEndTime, which are set by setCurrentItem or
   * createNewItem.
   */
  protected void setTime(String startHour, String startMin, String endHour, String endMin) {
	setStartTime(startHour, startMin);
	setEndTime(endHour, endMin);
  }
  
  protected void setStartTime(String hour, String min) {
	DOMUtils.setTextContent(currentStartTime.getAttributeNode("hours"), hour);
    DOMUtils.setTextContent(currentStartTime.getAttributeNode("minutes"), min);
  }
  
  protected void setEndTime(String hour, String min) {
	DOMUtils.setTextContent(currentEndTime.getAttributeNode("hours"), hour);
    DOMUtils.setTextContent(currentEndTime.getAttributeNode("minutes"), min);
  }
  
}
