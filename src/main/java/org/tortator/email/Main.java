/*
 * Serves an email client as a servlet that picks its work from the request's path info. Page
 * actions load an XHTML page, fill it from XPath attributes and keep references to its input
 * elements in fields, so that later SEND and SAVE requests can read what the user typed. SEND must
 * therefore follow a "" or COMPOSE request, and SAVE a SETTINGS request. Mail is sent, fetched and
 * deleted through SOAP calls whose endpoint comes from the user config. That config and the inbox
 * live in the stash under DATA_DIR and are created from packaged templates on first use.
 */
package org.tortator.email;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.Stash;
import org.tortator.core.content.StashException;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.DefaultEntityResolver;
import org.tortator.core.dom.XDocument;
import org.tortator.core.dom.XElement;
import org.tortator.core.dom.XEntityResolver;
import org.tortator.core.dom.XNode;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.core.util.XMLWriter;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.display.dom.xhtml.Dialog;
import org.tortator.display.dom.xhtml.Input;
import org.tortator.display.dom.xhtml.TextArea;
import org.tortator.servlet.XoeServlet;
import org.tortator.soap.ISoapService;
import org.tortator.soap.SoapService;
import org.tortator.soap.SoapServiceException;

public class Main extends XoeServlet {

   /**
    * Action names, compared exactly with the request's path info in doGet.
    */
   public final static String SEND = "SEND";
   public final static String INBOX = "INBOX";
   public final static String SETTINGS = "SETTINGS";
   public final static String CANCEL = "CANCEL";
   public final static String SAVE = "SAVE";
   public final static String COMPOSE = "COMPOSE";

   /**
    * Element ids looked up in the loaded pages to find their input fields.
    */
   public final static String TO = "TO";
   public final static String FROM = "FROM";
   public final static String SUBJECT = "SUBJECT";
   public final static String MESSAGE = "MESSAGE";
   public final static String USER = "USER";
   public final static String NAME = "NAME";
   public final static String SERVER = "SERVER";
   public final static String CHANNEL = "CHANNEL";

   /**
    * Stash location holding userConfig.xml, inbox.xml and selectedMessgage.xml; each URL is built
    * by appending the file name.
    */
   private static final String DATA_DIR = "stash:/home/default/data/email/";

   /**
    * Set lazily by findSoapService and reused for every later call.
    */
   private ISoapService m_soapService;
   /**
    * Inputs of the page last shown, kept between requests: SEND reads m_to, m_subject and
    * m_message.
    */
   private Input m_to;
   private Input m_from;
   private Input m_subject;
   private TextArea m_message;
   /**
    * Set by the SETTINGS action and read back by SAVE.
    */
   private Input soapURLInput;
   private Input serverTypeInput;
   private Input serverNameInput;
   private Input portInput;
   private Input userNameInput;
   private Input passwordInput;

   /**
    * Each context binds prefix ns1 to the namespace of one SOAP response, so paths such as
    * //ns1:sendResponse/param1 resolve; init defines the bindings.
    */
   private final XPathContext sendMailContext = new XPathContext();
   private final XPathContext deleteMailContext = new XPathContext();
   private final XPathContext getMailContext = new XPathContext();

   /**
    * super.init runs first, then the ns1 prefixes are defined, before any request can use the
    * contexts.
    */
   public void init (ServletConfig config) throws ServletException {
      super.init(config);
      deleteMailContext.definePrefix("ns1", "urn:email:DeleteMail");
      getMailContext.definePrefix("ns1", "urn:email:GetMail");
      sendMailContext.definePrefix("ns1", "urn:email:SendMail");
   }

   /**
    * Dispatches on the path info. A value matching no branch gets only the content type and an
    * empty body.
    */
   protected void doGet (HttpServletRequest prmRequest, HttpServletResponse prmResponse) throws ServletException, IOException {
      prmResponse.setContentType("text/html");
      String action = prmRequest.getPathInfo();

      // The XPath attributes are expanded before the ids are looked up, so the stored inputs are
      // the elements that are printed.
      if ("".equals(action)) {
         XDocument dom = getRelativeDocument("default.xhtml");
         dom.expandUsingXPathAttributes();
         m_to = (Input)dom.getElementById(TO);
         m_from = (Input)dom.getElementById(FROM);
         m_subject = (Input)dom.getElementById(SUBJECT);
         m_message = (TextArea)dom.getElementById(MESSAGE);
         // The page is written through its string form.
         prmResponse.getWriter().print(dom);
      } else if (COMPOSE.equals(action)) {
         // COMPOSE stores m_to, m_subject and m_message; m_from keeps whatever an earlier request
         // stored.
         XDocument dom = getRelativeDocument("compose.xhtml");
         dom.expandUsingXPathAttributes();
         m_to = (Input)dom.getElementById(TO);
         if (m_to == null) {
            Logger.log(this, "m_to is NULL!!!");
         }
         m_subject = (Input)dom.getElementById(SUBJECT);
         m_message = (TextArea)dom.getElementById(MESSAGE);
         prmResponse.getWriter().print(dom);
      } else if (SEND.equals(action)) {

         // The user config is fetched again for each value; getLocalUserConfig reads it through
         // DocumentCache.
         Logger.log(this, "user=" + XPath.findFirstNode(getLocalUserConfig(), "//username/text()").getNodeValue().trim());
         Logger.log(this, "serverName=" + XPath.findFirstNode(getLocalUserConfig(), "//servername/text()").getNodeValue().trim());
         Logger.log(this, "to=" + m_to.getText());
         Logger.log(this, "subject=" + m_subject.getText());
         Logger.log(this, "message=" + m_message.getText());

         try {
            // The sender is the trimmed username text, an "@", then the trimmed servername text
            // from the config.
            send(XPath.findFirstNode(getLocalUserConfig(), "//username/text()").getNodeValue().trim() + "@" + XPath.findFirstNode(getLocalUserConfig(), "//servername/text()").getNodeValue().trim(),
                m_to.getText(),
                m_subject.getText(), m_message.getText());
            // On success the default page is printed without expanding its XPath attributes.
            XDocument dom = getRelativeDocument("default.xhtml");
            prmResponse.getWriter().print(dom);
         } catch (MalformedURLException mue) {
            Logger.log(this, mue.toString());
            Dialog.note("Email Failed!<br/>Reason: <b>" + escapeMarkup(mue.getMessage()) + "</b>");
            return;
         } catch (SoapServiceException sse) {
            Logger.log(this, sse.toString());
            Dialog.note("Email Failed!<br/>Reason: <b>" + escapeMarkup(sse.getMessage()) + "</b>");
            return;
         }

      } else if ("BACK".equals(action)) {

         XDocument dom = getRelativeDocument("default.xhtml");
         prmResponse.getWriter().print(dom);
      } else if (INBOX.equals(action)) {

         // Pulls new mail into the stored inbox.xml before the page is built; on a failed call the
         // page still shows the inbox as it was.
         this.getMail(XPath.findFirstNode(getLocalUserConfig(), "//servertype/text()").getNodeValue().trim(),
                 XPath.findFirstNode(getLocalUserConfig(), "//servername/text()").getNodeValue().trim(),
                 XPath.findFirstNode(getLocalUserConfig(), "//port/text()").getNodeValue().trim(),
                 XPath.findFirstNode(getLocalUserConfig(), "//username/text()").getNodeValue().trim(),
                 XPath.findFirstNode(getLocalUserConfig(), "//password/text()").getNodeValue().trim());
         XDocument dom = getRelativeDocument("inbox.xhtml");
         // the page is kept from the last visit: its frame shows the inbox as saved now
         ((DocumentViewer)dom.getElementById("messages")).setDocument(DocumentCache.fetchDocument(DATA_DIR + "inbox.xml"));
         prmResponse.getWriter().print(dom);
      } else if (SETTINGS.equals(action)) {
         XDocument dom = getRelativeDocument("settings.xhtml");
         // the config holds the password, so its content is not logged
         Logger.log(this, "MY CONFIG loaded");
         // The page is expanded against the user config first, then against itself, so the inputs
         // show the stored settings.
         DOMUtils.expandUsingXPathAttributes(dom, getLocalUserConfig(), null);

         dom.expandUsingXPathAttributes();
         // These inputs are read by the next SAVE request.
         userNameInput = (Input)dom.getElementById("username");
         passwordInput = (Input)dom.getElementById("password");
         soapURLInput = (Input)dom.getElementById("SoapURL");
         serverTypeInput = (Input)dom.getElementById("servertype");
         serverNameInput = (Input)dom.getElementById("servername");
         portInput = (Input)dom.getElementById("port");
         prmResponse.getWriter().print(dom);
      } else if (SAVE.equals(action)) {

         Logger.log(this, "SAVING SETTINGS: username = [" + userNameInput.getText() + "]");
         // The texts are written into the document that owns the config element. When the config
         // came from the package fallback, that is the packaged config.xml document.
         XDocument userConfigDoc = (XDocument)getLocalUserConfig().getOwnerDocument();

         // Each value replaces the text of the first element of that name anywhere in the config
         // document.
         DOMUtils.setTextContent(XPath.findFirstNode(userConfigDoc, "//username"), userNameInput.getText());
         DOMUtils.setTextContent(XPath.findFirstNode(userConfigDoc, "//password"), passwordInput.getText());
         DOMUtils.setTextContent(XPath.findFirstNode(userConfigDoc, "//SoapURL"), soapURLInput.getText());
         DOMUtils.setTextContent(XPath.findFirstNode(userConfigDoc, "//servertype"), serverTypeInput.getText());
         DOMUtils.setTextContent(XPath.findFirstNode(userConfigDoc, "//servername"), serverNameInput.getText());
         DOMUtils.setTextContent(XPath.findFirstNode(userConfigDoc, "//port"), portInput.getText());

         URL url = new URL(DATA_DIR + "userConfig.xml");
         String buff = XMLWriter.getXML(userConfigDoc);
         // the config holds the password, so its content is not logged
         Logger.log(this, "Main.SAVE: saving userConfig.xml");
         // The whole document is stored back as userConfig.xml, and later requests read the config
         // from there.
         Stash.put(Stash.getFactory().createContentElement(url, buff.getBytes()));
         XDocument dom = getRelativeDocument("default.xhtml");
         prmResponse.getWriter().print(dom);
      }
   }

   /**
    * Looks the service up once. If no implementor is registered, creates a SoapService and
    * registers it with ServiceLocator. The result is cached in m_soapService and never looked up
    * again.
    */
   private ISoapService findSoapService () {
      if (m_soapService == null) {
         m_soapService = (ISoapService)ServiceLocator.findImplementor(ISoapService.INTERFACE);
         if (m_soapService == null) {
            m_soapService = new SoapService();
            ServiceLocator.registerService(m_soapService);
         }
      }
      return m_soapService;
   }

   /**
    * Deletes message number nthMessage on the mail server through the SOAP service and shows its
    * answer in a dialog. The port must parse as an integer, or new Integer throws
    * NumberFormatException, which is not caught here.
    */
   public void deleteMail (String serverType, String serverName, String port, String user, String pass, Integer nthMessage) {

      Integer portI = new Integer(port);

      // parameters are pushed in reverse order
      Stack params = new Stack();
      params.push(nthMessage);
      params.push(portI);
      params.push(pass);
      params.push(user);
      params.push(serverName);
      params.push(serverType);

      Logger.log(this, "MESSAGE #" + nthMessage.intValue() + " deleted from SOAP server");

      URL soapURL = null;
      try {
         // The endpoint is the trimmed text of the first SoapURL element in the user config.
         soapURL = new URL(XPath.findFirstNode(getLocalUserConfig(), "//SoapURL/text()").getNodeValue().trim());

         XNode nodeResponse = findSoapService().call("urn:email:DeleteMail", "delete", params, soapURL);
         String result = XPath.findString(deleteMailContext, nodeResponse, "//ns1:deleteResponse/param1");
         Logger.log(this, "Raw Node Result [" + XMLWriter.getXML(nodeResponse) + "]");
         Logger.log(this, "SOAP EMAIL result: [" + result + "]");
         Dialog.note("<b>" + escapeMarkup(result) + "</b>");
      } catch (MalformedURLException mue) {
         mue.printStackTrace();
      } catch (SoapServiceException sse) {
         sse.printStackTrace();
      }
   }

   /**
    * Sends one message through the SOAP service and shows the service's answer in a dialog. URL
    * and SOAP failures go to the caller, which in doGet shows them in a dialog.
    */
   public void send (String from, String to, String subject, String message) throws SoapServiceException, MalformedURLException {

      // parameters are pushed in reverse order
      Stack params = new Stack();
      params.push(message);
      params.push(subject);
      params.push(to);
      params.push(from);

      URL soapURL = null;

      System.err.println("EMAIL Main.send (): soap url [" + XPath.findFirstNode(getLocalUserConfig(), "//SoapURL/text()").getNodeValue().trim() + "]");
      // The same config lookup is done twice, once for the error output and once for the URL.
      soapURL = new URL(XPath.findFirstNode(getLocalUserConfig(), "//SoapURL/text()").getNodeValue().trim());
      if (findSoapService() == null) {
         Logger.log(this, "soap service is null");
      }
      XNode nodeResponse = findSoapService().call("urn:email:SendMail", "send", params, soapURL);

      Logger.log(this, XMLWriter.getXML(nodeResponse));
      
      // The answer is the text of param1 inside ns1:sendResponse, resolved through
      // sendMailContext.
      String result = XPath.findString(sendMailContext, nodeResponse, "//ns1:sendResponse/param1");
      Logger.log(this, "SOAP EMAIL result: [" + result + "]");
      Dialog.note("<b>" + escapeMarkup(result) + "</b>");
   }

   /**
    * Escapes the five markup characters so text can be placed inside dialog markup. For example
    * "a<b & c" becomes "a&lt;b &amp; c". A null argument becomes the text "null" through
    * String.valueOf.
    */
   private static String escapeMarkup (String text) {
      String value = String.valueOf(text);
      StringBuffer out = new StringBuffer(value.length());
      for (int i = 0; i < value.length(); i++) {
         char c = value.charAt(i);
         switch (c) {
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '&': out.append("&amp;"); break;
            case '"': out.append("&quot;"); break;
            case '\'': out.append("&#39;"); break;
            default: out.append(c);
         }
      }
      return out.toString();
   }

   /**
    * Turns every newline into "<br>" by replacing the first newline again until none is left. For
    * example "a\nb\nc" takes two passes to become "a<br>b<br>c". The loop ends because the
    * replacement holds no newline.
    */
   private String replaceNewLines (String subject) {

      String newLine = "\n";
      String replacement = "<br>";

      int newLineIndex = subject.indexOf(newLine);
      if (newLineIndex == -1) {
         return subject;
      }

      while (newLineIndex != -1) {
         subject = replaceString(subject, newLine, replacement);
         newLineIndex = subject.indexOf(newLine);
      }

      return subject;
   }

   /**
    * Replaces the first instance of search with replace within the source string.
    * @param source a String to be modified.
    * @param search the String to be replaced.
    * @param replace the String that the search String will be replaced with.
    * @return the modified String.
    */

   public String replaceString (String source, String search, String replace) {
      int searchIndex = source.indexOf(search);
      if (searchIndex == -1) {
         return source;
      }
      // With an empty search, indexOf returns 0, so replace is put in front of the source. For
      // example ("ab", "", "x") gives "xab".
      int searchLength = search.length();
      String prefix = source.substring(0, searchIndex);
      String suffix = source.substring(searchIndex + searchLength);
      return new StringBuffer().append(prefix).append(replace).append(suffix).toString();
   }

   /**
    * Fetches one message and puts it as the only child of the selectedMessage element of the
    * cached selectedMessgage.xml. It returns that element, or null after a URL or SOAP failure.
    * That document is changed only in DocumentCache and not stored back to the stash.
    */
   public Node getMail (String serverType, String serverName, String port, String user, String pass, Integer nthMessage) {
        
      Integer portI = new Integer(port);

      // parameters are pushed in reverse order
      Stack params = new Stack();
      params.push(nthMessage);
      params.push(portI);
      params.push(pass);
      params.push(user);
      params.push(serverName);
      params.push(serverType);

      Logger.log(this, "MESSAGE #" + nthMessage.intValue() + " retrieved from SOAP server");

      URL soapURL = null;
      try {
         soapURL = new URL(XPath.findFirstNode(getLocalUserConfig(), "//SoapURL/text()").getNodeValue().trim());
         XNode nodeResponse = findSoapService().call("urn:email:GetMail", "get", params, soapURL);

         Logger.log(this, "Raw Node Result [" + XMLWriter.getXML(nodeResponse) + "]");
         // The message is the text of the first child of param1 in the ns1:getResponse answer.
         String result = XPath.findFirstNode(getMailContext, nodeResponse, "//ns1:getResponse/param1").getFirstChild().getNodeValue();


         result = XEntityResolver.entify(result, DefaultEntityResolver.getInstance());

         Logger.log(this, "Entified SOAP EMAIL result: [" + result + "]");

         // The path is relative to the document node, so it matches a root element named
         // selectedMessage.
         Node document = XPath.findFirstNode(DocumentCache.fetchDocument(DATA_DIR + "selectedMessgage.xml"), "selectedMessage");
         // Clearing first means only the newest fetched message stays under selectedMessage.
         DOMUtils.removeChildNodes(document);
         document.appendChild(DOMlet.create(result.toCharArray(), "Response"));

         Logger.log(this, XMLWriter.getXML(document));

         // These lookups only feed the log; the caller reads the fields from the returned element.
         NodeList to = XPath.findNodes(document, "//To");
         Logger.log(this, "node list: " + to);

         Node from = XPath.findFirstNode(document, "//From");
         Logger.log(this, "from node: " + XMLWriter.getXML(from));

         Node sub = XPath.findFirstNode(document, "//Subject");
         Logger.log(this, "sub node: " + XMLWriter.getXML(sub));

         Node date = XPath.findFirstNode(document, "//Date");
         Logger.log(this, "date node: " + XMLWriter.getXML(date));

         Node body = XPath.findFirstNode(document, "//Body");
         Logger.log(this, "body node: " + XMLWriter.getXML(body));

         return document;
      } catch (MalformedURLException mue) {
         mue.printStackTrace();
      } catch (SoapServiceException sse) {
         sse.printStackTrace();
      }
      return null;
   }

   /**
    * Fetches the mailbox without a message number and appends the answer to the stored inbox. Each
    * call adds another imported element under the inbox root, so repeated INBOX visits collect
    * every batch. Failures are only printed, and the stored inbox is then left unchanged.
    */
   public void getMail (String serverType, String serverName, String port, String user, String pass) {

      Integer portI = new Integer(port);

      // parameters are pushed in reverse order
      Stack params = new Stack();
      params.push(portI);
      params.push(pass);
      params.push(user);
      params.push(serverName);
      params.push(serverType);

      URL soapURL = null;
      try {
         soapURL = new URL(XPath.findFirstNode(getLocalUserConfig(), "//SoapURL/text()").getNodeValue().trim());
         XNode nodeResponse = findSoapService().call("urn:email:GetMail", "get", params, soapURL);

         // The answer text is parsed into its own document, named "inbox", after passing through
         // XEntityResolver.entify with the default resolver.
         DOMlet importedInbox = DOMlet.create(XEntityResolver.entify(XPath.findString(getMailContext, nodeResponse, "//ns1:getResponse/param1"), DefaultEntityResolver.getInstance()).toCharArray(), "inbox");

         ContentElement inboxFile = getInbox();
         DOMlet document = DOMlet.create(inboxFile.getInputStream(), inboxFile.getURL());

         // importNode copies the parsed tree into the inbox document, because a node can only be
         // appended to the document that owns it.
         Node importedNode = document.importNode(importedInbox.getDocumentElement(), true);
         document.getDocumentElement().appendChild(importedNode);

         Logger.log(this, "inbox: [" + XMLWriter.getXML(document.getDocumentElement()) + "]");
         URL url = new URL(DATA_DIR + "inbox.xml");
         String buff = XMLWriter.getXML(document);
         Logger.log(this, "saving inbox.xml = [" + buff + "]");
         // The whole inbox document, old entries plus the new batch, replaces inbox.xml in the
         // stash.
         Stash.put(Stash.getFactory().createContentElement(url, buff.getBytes()));
      } catch (StashException se) {
         se.printStackTrace();
      } catch (MalformedURLException mue) {
         mue.printStackTrace();
      } catch (SoapServiceException sse) {
         sse.printStackTrace();
      } catch (IOException ioe) {
         ioe.printStackTrace();
      }
   }

   /**
    * Returns the root config element of the stashed userConfig.xml. If that file is missing or its
    * root is not config, it uses the packaged config.xml root and stores a copy in the stash, so
    * later calls take the first path. Returns null when that store fails with an IOException.
    */
   private XElement getLocalUserConfig () {
      XElement config = null;
      XDocument inDom = DocumentCache.fetchDocument(DATA_DIR + "userConfig.xml");
      if (inDom != null) {
         config = (XElement)XPath.findFirstNode(inDom, "config");
      }
      if (config == null) { // couldn't find local data, fallback to default config data from package
         Logger.log(this, "Main.getLocalUserConfig(): fetch from stash is null.  Retrieving from package/config.xml...");
         config = (XElement)DocumentCache.fetchDocument(getRelativeSrc("config.xml")).getDocumentElement();
         try {
            URL url = new URL(DATA_DIR + "userConfig.xml");
            String buff = XMLWriter.getXML(config);
            Stash.put(Stash.getFactory().createContentElement(url, buff.getBytes()));
         } catch (IOException e) {
            Logger.log(this, e.toString());
            return null;
         }
      }
      return config;
   }

   /**
    * Returns the stashed inbox.xml. On first use, the packaged inbox-template.xml root is
    * serialized, stored as inbox.xml and returned. Returns null if building the URL or storing
    * fails with an IOException.
    */
   private ContentElement getInbox () throws StashException {

      ContentElement inbox = Stash.fetch(DATA_DIR + "inbox.xml");
      if (inbox == null) { // couldn't find local data, fallback to default inbox from package
         Logger.log(this, "Main.getLocalUserConfig(): fetch from stash is null.  Retrieving from package/inbox-template.xml...");
         XElement template = (XElement)DocumentCache.fetchDocument(getRelativeSrc("inbox-template.xml")).getDocumentElement();
         try {
            URL url = new URL(DATA_DIR + "inbox.xml");
            String buff = XMLWriter.getXML(template);
            inbox = Stash.getFactory().createContentElement(url, buff.getBytes());
            Stash.put(inbox);
         } catch (IOException e) {
            Logger.log(this, e.toString());
            return null;
         }
      }
      return inbox;
   }
}
