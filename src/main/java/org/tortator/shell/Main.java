/*
 * Serves a shell home page and an application page as a servlet, and shows the servlet's viewable
 * document on the device screen. init loads two relative XHTML templates and finds the "programs"
 * grid, the "last" strip and the "program" viewer element inside them. With an empty path, doGet
 * uses the "application" parameter to choose between the main page and the app page. buildMain
 * rebuilds the app grid from the stash when the stash's modification time changes, and rebuilds
 * the recent strip when the recent list changes. The apps table, the lastapps vector and both
 * documents are mutable state shared across requests.
 */
package org.tortator.shell;

import java.awt.Container;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.tortator.core.Engine;
import org.tortator.core.IShell;
import org.tortator.core.content.ContentCache;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.IDocumentBuilder;
import org.tortator.core.content.Stash;
import org.tortator.core.device.IScreen;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.display.dom.IViewableDocumentBuilder;
import org.tortator.display.dom.Render;
import org.tortator.services.IIconResolver;
import org.tortator.servlet.XoeServlet;

public class Main extends XoeServlet implements IShell {
  
  /**
   * "shell" is the only functionality reported, and the only one getServletInterfaces answers for.
   */
  private static final String [] funcs = {"shell"};
  private static final String [] ifaces = {IShell.INTERFACE};
  /**
   * Cells per grid row, matching each cell's 25% width; with 9 apps the rows hold 4, 4 and 1.
   */
  private static final int COLS = 4;
  
  private Document maindoc;
  private Element programs, last;
  /**
   * Icon elements of recently opened apps, newest first; doGet keeps at most three.
   */
  private Vector lastapps = new Vector();
  /**
   * Maps an app's URL string to its AppInfo; the same string is URL-encoded into each link, so the
   * decoded "application" parameter finds it.
   */
  private Hashtable apps = new Hashtable();
  /**
   * Starts true so the first buildMain fills the recent strip.
   */
  private boolean lastappschanged = true;
  private Document appdoc;
  private DocumentViewer program;
  /**
   * Set once an app has been opened; it makes "return" serve the app page instead of the main
   * page.
   */
  private boolean active = false;
  
  /**
   * One grid cell per app, built inside maindoc; view stays null until the app is first opened.
   */
  private class AppInfo {
    Element cell = maindoc.createElementNS("http://www.w3.org/1999/xhtml", "td");
    Element icon;
    Document view;
    AppInfo(String title, URL iconurl, String url) {
      cell.setAttribute("width","25%");
      cell.setAttribute("halign", "center");
      cell.setAttribute("valign", "top");
      Element link = (Element) cell.appendChild(maindoc.createElementNS("http://www.w3.org/1999/xhtml","a"));
      // href and onclick carry the same query, and doGet compares onclick values to match icons
      // from earlier grid builds.
      link.setAttribute("href", "?application="+URLEncoder.encode(url));
      icon = maindoc.createElementNS("http://www.w3.org/1999/xhtml", "img");
      icon.setAttribute("src", iconurl.toString());
      icon.setAttribute("height", "32");
      icon.setAttribute("width", "32");
      icon.setAttribute("onclick", "?application="+URLEncoder.encode(url));
      Element font = maindoc.createElementNS("http://www.w3.org/1999/xhtml","font");
      font.setAttribute("color", "#00000000");
      // The cell gets a deep copy, so icon itself stays free to be placed in the recent strip
      // without moving the grid's image.
      font.appendChild(icon.cloneNode(true));
      link.appendChild(font);
      link.appendChild(maindoc.createElementNS("http://www.w3.org/1999/xhtml","br"));
      Text text = maindoc.createTextNode(title);
      link.appendChild(text);
    }
  }
  
  private byte [] beepsound;
  
  /**
   * Loads the sound bytes once; setting an empty array before the fetch stops a missing or failing
   * fetch from being retried on every request.
   */
  private void beep() {
    if(beepsound==null) {
      String url = Engine.getConfig("beep","file:/etc/beep.raw");
      beepsound = new byte[0];
      try {
        ContentElement ce = ContentCache.fetch(url);
        if(ce!=null) {
          beepsound = new byte[ce.getContentLength()];
          ce.getInputStream().read(beepsound);
        }
      } catch(IOException x) {
        Logger.log(this, x);
      }
    }
  }
  
  /**
   * Exits the process if no screen service exists; otherwise it adds a Render for the viewable
   * document, then validates and repaints to lay it out.
   */
  public void start() {
    IScreen screen = (IScreen) ServiceLocator.findImplementor(IScreen.INTERFACE);
    if(screen==null) {
      Logger.log(this, "*** ERROR *** No screen found");
      System.exit(1);
    }
    Container floor = screen.getScreen();
    Render render = new Render();
    floor.add(render);
    render.setDocument(getViewableDocument());
    floor.validate();
    floor.repaint();
  }
  /**
   * If index.xhtml is missing, every template field stays null.
   */
  public void init(ServletConfig config) throws ServletException {
    maindoc = getRelativeDocument("index.xhtml");
    if(maindoc!=null) {
      programs = maindoc.getElementById("programs");
      last = maindoc.getElementById("last");
      appdoc = getRelativeDocument("app.xhtml");
      program = (DocumentViewer) appdoc.getElementById("program");
    }
  }
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String uri = request.getPathInfo();
    // A non-empty path is handed to DocumentCache and nothing is written to the response.
    if(!"".equals(uri)) {
      DocumentCache.fetchDocument(uri);
    } else {
      beep();
      String app = request.getParameter("application");
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();
      if("return".equals(app)) {
        if(active) {
          out.print(appdoc);
        } else {
          buildMain();
          out.print(maindoc);
        }
      } else if(!"main".equals(app) && app!=null && apps.get(app)!=null) {
        AppInfo ai = (AppInfo) apps.get(app);
        // The view is built once and reused; with no content, the method logs and returns without
        // writing a page.
        if(ai.view==null) {
          ContentElement ce = ContentCache.fetch(app);
          if(ce==null) {
            Logger.log(this, "no content for "+app);
            return;
          }
          IViewableDocumentBuilder vdb = (IViewableDocumentBuilder) ce.getType().getService(IViewableDocumentBuilder.INTERFACE);
          ai.view = vdb.getViewableDocument(ce);
        }
        // Move the icon we clicked on to the front of the recently used list; an icon of the
        // same app from before the grid was rebuilt counts as this one.
        int pos = lastapps.indexOf(ai.icon);
        // The loop runs only while no match has been found.
        for(int i=0; pos==-1 && i<lastapps.size(); i++)
          if(ai.icon.getAttribute("onclick").equals(((Element)lastapps.elementAt(i)).getAttribute("onclick")))
            pos = i;
        // With [A,B,C], opening C gives pos 2, so it is removed and reinserted, giving [C,A,B]; a
        // new D gives pos -1 and drops index 2, giving [D,C,A]; A already at the front (pos 0)
        // changes nothing.
        if(pos!=0) {
          if(pos!=-1)
            lastapps.removeElementAt(pos);
          else if(lastapps.size()==3)
            lastapps.remove(2);
          lastapps.insertElementAt(ai.icon,0);
          lastappschanged = true;
          active = true;
        }
        // The shared viewer element now shows this app's view.
        program.setDocument(ai.view);
        out.print(appdoc);
      } else {
        buildMain();
        out.print(maindoc);
      }
    }
  }

  protected String[] getServletFunctionalities() {
    return funcs;
  }
  
  /**
   * Any other functionality name gets null.
   */
  protected String [] getServletInterfaces(String functionality) {
    if(functionality.equals("shell"))
      return ifaces;
    return null;
  }
  
  protected String [] getServletFeatures(String functionality) {
    return null;
  }

  /**
   * Stash time at the last rebuild; 0 forces the first rebuild unless the stash time is itself 0.
   */
  long lastMod = 0;
  
  private void buildMain() throws IOException {
    ContentElement stash = Stash.fetch("stash:/home/default/apps");
    if(stash.getLastModified().getTime()!=lastMod) {  // Refresh the list if it changes.
      apps.clear();
      Element row = null;
      Node child;
      // Empties the grid, clearing each row's children before removing the row.
      while((child=programs.getFirstChild())!=null) {
        DOMUtils.removeChildNodes(child);
        programs.removeChild(child);
      }
      NodeList cl = stash.getChildNodes();
      int len = cl.getLength();
      for(int i=0; i<len; i++) {
        ContentElement ce = (ContentElement) cl.item(i);
        // Entries are skipped in this order: no icon resolver, a stash directory, no document
        // builder, or a null document.
        IIconResolver iresolver = (IIconResolver) ce.getType().getService(IIconResolver.INTERFACE);
        if(iresolver==null) {
          Logger.log(this, "buildMain: icon resolver not found for "+ce.getURL());
          continue;
        }
        if("application/x-stashdir".equals(ce.getType().getMimetype()))
          continue;
        IDocumentBuilder dbuilder = (IDocumentBuilder) ce.getType().getService(IDocumentBuilder.INTERFACE);
        if(dbuilder==null) {
          Logger.log(this, "buildMain: document builder not found for "+ce.getURL());
          continue;
        }
        Document doc = dbuilder.getDocument(ce);
        if(doc==null) {
          Logger.log(this, "buildMain: document builder returned null for "+ce.getURL());
          continue;
        }
        // The title comes from the root element's "name" attribute; the key is the entry URL, so a
        // repeated URL replaces the earlier AppInfo.
        String appname = doc.getDocumentElement().getAttribute("name");
        AppInfo ai = new AppInfo(appname, iresolver.getIconURL(ce), ce.getURL().toString());
        apps.put(ce.getURL().toString(), ai);
      }
      int i = 0;
      // Cells follow the Hashtable's enumeration order, not the stash order, and a new row starts
      // every COLS cells.
      for(Enumeration e = apps.elements(); e.hasMoreElements();i++) {
        if(i%COLS==0)
          row = (Element) programs.appendChild(maindoc.createElementNS("http://www.w3.org/1999/xhtml", "tr"));
        AppInfo ai = (AppInfo) e.nextElement();
        row.removeChild(ai.cell);
        row.appendChild(ai.cell);
      }
      // Store this change in last modified
      lastMod = stash.getLastModified().getTime();
    }
    if(lastappschanged) {
      Node child;
      // Keeps the strip's first child and removes the rest, then appends the icons in lastapps
      // order.
      while((child=last.getFirstChild().getNextSibling())!=null) {
        last.removeChild(child);
      }
      for(int i=0; i<lastapps.size(); i++) {
        last.appendChild((Node)lastapps.elementAt(i));
      }
      lastappschanged = false;
    }
  }
}
