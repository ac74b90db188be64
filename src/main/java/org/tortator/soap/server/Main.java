/*
 * Servlet that lets the user start and stop a SOAP server service and set its port. An empty path
 * shows running.xhtml or default.xhtml, depending on the server's state. START reads the port from
 * the user config and calls listen, and STOP calls shutdown. SETTINGS shows settings.xhtml filled
 * from the user config and keeps its port Input. SAVE checks that Input's text and writes it into
 * the stash copy of the config. The server is looked up or created once and cached, and the user
 * config is read from the stash, which is seeded from the packaged config.xml.
 */
package org.tortator.soap.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.XDocument;
import org.tortator.core.dom.XElement;
import org.tortator.core.dom.XNode;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.core.util.XMLWriter;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.xhtml.Dialog;
import org.tortator.display.dom.xhtml.Input;
import org.tortator.servlet.XoeServlet;
import org.tortator.soap.ISoapService;

public class Main extends XoeServlet 
{
  // constants
  public static final String START = "START";
  public static final String BACK = "BACK";
  public static final String STOP = "STOP";

  private ISoapService soapService = null;
  private Vector fetchableURLs = null;
  private XDocument userConfig = null;
  /**
   * Assigned only in displaySettings, so SAVE relies on SETTINGS having been shown first in this
   * servlet instance.
   */
  private Input portInput;
  /**
   * Filled on first use by findSimpleSoapServer and reused by every later request.
   */
  private ISimpleSoapServer simpleSoapServer;
 


  public Main()
  {
  }


  public void init(ServletConfig config) throws ServletException 
  {
    super.init(config);
  }


  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException 
  {
    Logger.log(this, "simple-soap-server.Main.doGet(): called");

    res.setContentType("text/html");

    String pathInfo = req.getPathInfo();

    // The page is filled from the registered services element first, and then the page's own XPath
    // attributes are expanded.
    if ("".equals(pathInfo))   
    { 
      Logger.log(this, "simple-soap-server.Main.doGet(): path is empty");
      
      XDocument doc = null;

      if (findSimpleSoapServer().isRunning())
      {
        doc = getRelativeDocument("running.xhtml");
      }
      else
      {
        doc = getRelativeDocument("default.xhtml");
      }

      DOMUtils.expandUsingXPathAttributes(doc, this.getRegisteredServicesElement(), null);
      doc.expandUsingXPathAttributes();

      PrintWriter out = res.getWriter();
      out.print(doc);
    }
    else if (BACK.equals(pathInfo))
    { 
      // Unlike the empty path, BACK fills default.xhtml from the services element but does not
      // expand the page's own XPath attributes.
      XDocument doc = getRelativeDocument("default.xhtml");
      DOMUtils.expandUsingXPathAttributes(doc, this.getRegisteredServicesElement(), null);

      PrintWriter out = res.getWriter();
      out.print(doc);
    }
    else if ("SETTINGS".equals(pathInfo))
    {
      displaySettings(res);
    }
    else if (START.equals(pathInfo))
    {
      // A port text that is not an integer surfaces here as NumberFormatException from listen.
      // Each failure shows a note and then default.xhtml, which is not filled from the services
      // element.
      try
      {
        // start listening for incoming SOAP requests
        listen();
        Logger.log(this, "Main.doGet(): in START, listen() called...");

        XDocument doc = getRelativeDocument("running.xhtml");

        DOMUtils.expandUsingXPathAttributes(doc, this.getRegisteredServicesElement(), null);

        PrintWriter out = res.getWriter();
        out.print(doc);
      }
      catch (NumberFormatException nfe)
      {
        Dialog.note("The server failed to start: <b><br/>" + nfe.getMessage() + "</b>");
        XDocument doc = getRelativeDocument("default.xhtml");

        PrintWriter out = res.getWriter();
        out.print(doc);
      }
      catch(IOException ioe)
      {
        Dialog.note("The server failed to start: <b><br/>" + ioe.getMessage() + "</b>");
        XDocument doc = getRelativeDocument("default.xhtml");

        PrintWriter out = res.getWriter();
        out.print(doc);
      }
      catch(SimpleSoapServerException ssse)
      {
        Dialog.note("The server failed to start: <b><br/>" + ssse.getMessage() + "</b>");
        XDocument doc = getRelativeDocument("default.xhtml");

        PrintWriter out = res.getWriter();
        out.print(doc);
      }
    }
    else if ("SAVE".equals(pathInfo))
    {
      // The Integer is built only to test the trimmed text. The value saved below is the untrimmed
      // text, so " 8080 " passes and is stored with its spaces.
      try
      {
        // checks to make sure port input field value is an integer else loops back to config page
        Integer port = new Integer(portInput.getText().trim());
      }
      catch (NumberFormatException nfe)
      {
        Dialog.note("The Port <b><br/>" + portInput.getText().trim() + "</b><br/> must be a number.  Please try again.");
        displaySettings(res);
        return;
      }

      Logger.log(this, "SAVING SETTINGS: port = [" + portInput.getText() + "]");

      // The owner document of the config is edited in place and written back whole, under the same
      // stash URL that getLocalUserConfig reads.
      XNode config = getLocalUserConfig();
      XDocument doc = (XDocument)config.getOwnerDocument();

      // Only the first port element in the config is set.
      Node port = XPath.findFirstNode(doc, "//port");
      DOMUtils.setTextContent(port, portInput.getText());    

    // start stash code
      URL url = new URL("stash:/home/default/data/simple-soap-server/userConfig.xml");
      String xml = XMLWriter.getXML(doc);
      Logger.log(this, "Main.SAVE: userConfig.xml = [" + xml + "]");
      Stash.put(Stash.getFactory().createContentElement(url, xml.getBytes()));
    // end stash code

  // if Stash code works THEN return to default page
    XDocument form = getRelativeDocument("default.xhtml");
    DOMUtils.expandUsingXPathAttributes(form, this.getRegisteredServicesElement(), null);
    PrintWriter out = res.getWriter();
    out.print(form);
    }
    else if (STOP.equals(pathInfo))
    {
      // A shutdown failure is only printed, and default.xhtml is shown as after a normal stop.
      try
      {
        findSimpleSoapServer().shutdown();
      }
      catch(SimpleSoapServerException ssse)
      {
        ssse.printStackTrace();
      }
      Logger.log(this, "Simple Soap Server: STOP: displaying default.xhtml");

      XDocument doc = getRelativeDocument("default.xhtml");

      DOMUtils.expandUsingXPathAttributes(doc, this.getRegisteredServicesElement(), null);

      PrintWriter out = res.getWriter();
      out.print(doc);

      Logger.log(this, "Simple Soap Server: STOP: displayed default.xhtml");
    }
  }



  private void listen() throws NumberFormatException, IOException, SimpleSoapServerException
  {
    Logger.log(this, "Main.listen(): called");

    XElement config = getLocalUserConfig();
    // Reads the first port text node and trims it, so a stored " 8080 " still listens on port
    // 8080.
    String portText = XPath.findFirstNode(config, "//port/text()").getNodeValue().trim();

    findSimpleSoapServer().listen((new Integer(portText)).intValue());
  }



  private ISimpleSoapServer findSimpleSoapServer()
  {
    // If no implementor is registered, a new SimpleSoapServer is created and registered, so later
    // lookups and this cache share one instance.
    if (simpleSoapServer == null)
    {
      // find this simple soap server at startup time - there should be only instance loaded!!
      this.simpleSoapServer = (ISimpleSoapServer)ServiceLocator.findImplementor(ISimpleSoapServer.INTERFACE);

      if (this.simpleSoapServer == null)
      {
        this.simpleSoapServer = new SimpleSoapServer();
        ServiceLocator.registerService(this.simpleSoapServer);
      }
    }
    return this.simpleSoapServer;
  }


  private void displaySettings(HttpServletResponse res) throws IOException
  {
    // display settings 
    XDocument doc = getRelativeDocument("settings.xhtml");

    Logger.log(this, "MY CONFIG: [" + XMLWriter.getXML(getLocalUserConfig()) + "]");
    // getLocalUserConfig is called again here, so it may fetch the config a second time after the
    // logging call.
    DOMUtils.expandUsingXPathAttributes(doc, getLocalUserConfig(), null);
    doc.expandUsingXPathAttributes();

    // Get port Input element - saves a reference on setting 'port' field
    this.portInput = (Input)doc.getElementById("port");

    PrintWriter out = res.getWriter();
    out.print(doc);
  }


  /**
   * Builds a RegisteredServices element holding a single Service child whose text is a class name.
   */
  private Element getRegisteredServicesElement()
  {
    ISimpleSoapServer server = findSimpleSoapServer();

    // enumerate through all the SOAP services found in the hashtable
    Hashtable ht = server.getServiceTable();
    Enumeration services = ht.elements();

    // Creates a DOM from scratch
    XDocument doc = new XDocument();
    Element el = doc.createElement("RegisteredServices");
    doc.appendChild(el);

    Element sub1 = doc.createElement("Service");
    el.appendChild(sub1);

    // get the 1st service object and get its classname
    Object soapService = services.nextElement();
    String serviceName = soapService.getClass().getName();
    DOMUtils.setTextContent(sub1, serviceName);

    return el;
  }


  /**
   * Returns the config child of the stash user config. Without one, the document element of the
   * packaged config.xml is copied into the stash, so later calls and SAVE work on that copy.
   * Returns null if that copy cannot be written.
   */
  private XElement getLocalUserConfig()
  {
    XElement config = null;

    XDocument doc = DocumentCache.fetchDocument("stash:/home/default/data/simple-soap-server/userConfig.xml");

    // A stash document without a config element here counts as missing and takes the fallback
    // below.
    if (doc != null)
      config = (XElement)XPath.findFirstNode(doc, "config");

    if (config == null)
    {
      Logger.log(this, "Main.getLocalUserConfig(): fetch from stash is null.  Retrieving from package/config.xml...");

      // fetch from package
      String relSrc = getRelativeSrc("config.xml");
      XDocument srcDoc = DocumentCache.fetchDocument(relSrc);
      config = (XElement)srcDoc.getDocumentElement();

      try
      {
        // write to stash
        URL url = new URL("stash:/home/default/data/simple-soap-server/userConfig.xml");
        String xml = XMLWriter.getXML(config);
        Stash.put(Stash.getFactory().createContentElement(url, xml.getBytes()));
      }
      catch(IOException ioe)
      {
        Logger.log(this, ioe.toString());
        config = null;
      }
    }

    return config;
  }
}
