/*
 * Serves a small sync application: doGet dispatches on the request path info to show the start
 * page, run a sync, or show or save settings, all kept in a user config document in the stash. A
 * sync makes three SOAP calls to the configured SoapURL: preSync sends each local item's URL,
 * last-modified and last-sync dates and gets back a manifest, sync uploads the manifest's send
 * list, and fetch downloads its fetch list into the stash. The settings Input fields are captured
 * when the settings page is shown and read back by SAVE, so SETTINGS must be served before SAVE.
 * collectContentElements records the sync root that isInSyncDir later uses to filter fetched URLs.
 * Progress is drawn on one status bar dialog: 0–10% collecting, 10–25% proposal, 25–50% sending,
 * 50–100% fetching.
 */
package org.tortator.sync;

import java.awt.Dimension;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.Stack;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.tortator.core.content.ContentElement;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.Stash;
import org.tortator.core.content.StashDirectory;
import org.tortator.core.content.StashException;
import org.tortator.core.device.IScreen;
import org.tortator.core.dom.XDocument;
import org.tortator.core.dom.XElement;
import org.tortator.core.dom.XNode;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.core.util.XMLWriter;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;
import org.tortator.display.dom.ViewElement;
import org.tortator.display.dom.xhtml.Dialog;
import org.tortator.display.dom.xhtml.Input;
import org.tortator.mime.BodyPart;
import org.tortator.servlet.XoeServlet;
import org.tortator.soap.ISoapService;
import org.tortator.soap.SoapConstants;
import org.tortator.soap.SoapService;
import org.tortator.soap.SoapServiceException;
import org.tortator.syncmanagement.SyncManager;
import org.tortator.syncmanagement.SyncManifest;

/**
 * Used for sync'ing a users stash with a remote soap service.
 */
public class Main extends XoeServlet {

    /**
     * Path info values that doGet compares against; the SETTINGS and SAVE branches match literal
     * strings instead.
     */
    public static final String SYNC = "SYNC";
    public static final String BACK = "BACK";
    public static final String SYNC_PATH = "SYNC_PATH";

    /**
     * Resolved lazily by findSoapService and reused by every later call.
     */
    private ISoapService soapService;
    private Vector fetchableURLs;
    private XDocument userConfig;
    private String user;
    private String pwd;
    private String soapURL;
    /**
     * The four settings inputs are assigned by displaySettings from the settings page and read by
     * the SAVE branch of doGet; they stay null until a settings page has been shown.
     */
    private Input userNameInput;
    private Input passwordInput;
    private Input soapURLInput;
    private Input syncDirInput;
    /**
     * Gets the ns1 prefix in init so the XPath queries on SOAP replies can name the response
     * elements.
     */
    private final XPathContext syncContext = new XPathContext();
    /**
     * Number of stash children visited in the current collection pass; only the first ten advance
     * the bar, drawing 0% to 9%.
     */
    private int counter = 0;
    /**
     * Built once in init and reused for every sync; setPercentageNode resizes its inner table.
     */
    private Dialog statusBar;
    /**
     * Root of the last collected sync directory; isInSyncDir returns false while it is null.
     */
    private URL syncRootURL;

    /**
     * Builds the progress dialog and binds ns1 to the sync namespace, then runs the base servlet
     * initialisation.
     */
    public void init(ServletConfig config) throws ServletException {
        statusBar = buildStatusBar();
        syncContext.definePrefix("ns1", "urn:sync:XoeSync");
        super.init(config);
    }

    // -------------------------------------------------------
    // doGet()
    // -------------------------------------------------------

    protected void doGet(HttpServletRequest req, HttpServletResponse response) throws ServletException, IOException {
        Logger.log(this, "sync.Main.doGet(): called");
        response.setContentType("text/html");
        // Dispatch compares the raw path info; a path matching no branch, including a null one,
        // writes no body, and a failed sync shows only a note.
        String path = req.getPathInfo();
        if ("".equals(path)) {
            Logger.log(this, "sync.Main.doGet(): path is empty");
            XDocument doc = getRelativeDocument("default.xhtml");
            doc.expandUsingXPathAttributes();
            response.getWriter().print(doc);
        } else if (SYNC.equals(path)) {
            //this is where the sync service is called!!!!
            String syncPathString = XPath.findFirstNode(getLocalUserConfig(), "//syncDir/text()").getNodeValue().trim();
            Date timeStamp = new Date();
            Logger.log(this, "THE TIME IS: " + timeStamp.toString());
            Logger.log(this, "SYNC_PATH = [" + syncPathString + "]");
            // The status bar is hidden on both outcomes; on failure the note carries the exception
            // message and the method returns before any page is printed.
            try {
                Logger.log(this, "Status Doc = [" + XMLWriter.getXML(statusBar.getDocument()
                                                                              .getDocumentElement()) + "]");
                sync(syncPathString);
                statusBar.setVisible(false);
            } catch (SoapServiceException sse) {
                statusBar.setVisible(false);
                Logger.log(this, sse.toString());
                Dialog.note("Sync Failed!<br/>Reason: <b>" + sse.getMessage() + "</b>");
                return;
            }
            // On success the start page is rendered with its XPath attributes expanded, as on the
            // empty path.
            Dialog.note("Sync Complete!");
            XDocument doc = getRelativeDocument("default.xhtml");
            doc.expandUsingXPathAttributes();
            response.getWriter().print(doc);
        } else if (BACK.equals(path)) {
            // BACK prints the start page without expanding its XPath attributes.
            XDocument doc = getRelativeDocument("default.xhtml");
            response.getWriter().print(doc);
        } else if ("SETTINGS".equals(path)) {
            displaySettings(response);
        } else if ("SAVE".equals(path)) {
            // The chosen sync directory must already exist in the stash; a null fetch is turned
            // into the same StashException, so either case shows the note and redisplays settings,
            // leaving the stored config unchanged.
            try {
                if (Stash.fetch(syncDirInput.getText().trim()) == null) throw new StashException("ContentElement not found");
            } catch (StashException se) {
                Dialog.note("The Sync Directory <b><br/>" + syncDirInput.getText().trim()
                                    + "</b><br/> does not exist.  Please select another stash directory.");
                displaySettings(response);
                return;
            }
            Logger.log(this, "SAVING SETTINGS: username = [" + userNameInput.getText() + "]");
            XDocument document = (XDocument) getLocalUserConfig().getOwnerDocument();
            // Each setting replaces the text of the first matching element anywhere in the config
            // document.
            DOMUtils.setTextContent(XPath.findFirstNode(document, "//username"), userNameInput.getText());
            DOMUtils.setTextContent(XPath.findFirstNode(document, "//password"), passwordInput.getText());
            DOMUtils.setTextContent(XPath.findFirstNode(document, "//SoapURL"), soapURLInput.getText());
            DOMUtils.setTextContent(XPath.findFirstNode(document, "//syncDir"), syncDirInput.getText());
            //sync the document back to the stash...
            URL stashURL = new URL("stash:/home/default/data/sync/userConfig.xml");
            String edited = XMLWriter.getXML(document);
            Logger.log(this, "Main.SAVE: saving userConfig.xml");
            Stash.put(Stash.getFactory().createContentElement(stashURL, edited.getBytes()));
            XDocument doc = getRelativeDocument("default.xhtml");
            response.getWriter().print(doc);
        }
    }

    /**
     * Returns the cached service; on first use it looks up a registered ISoapService and, when
     * there is none, creates a SoapService and registers it so later lookups find the same
     * instance.
     */
    private ISoapService findSoapService() {

        if (soapService == null) {

            soapService = (ISoapService) ServiceLocator
                    .findImplementor(ISoapService.INTERFACE);

            if (soapService == null) {
                soapService = new SoapService();
                ServiceLocator.registerService(soapService);
            }
        }

        return soapService;
    }

    /**
     * Runs one sync over the stash directory at syncPathString, rejecting a null or empty path up
     * front. The phases must run in this order: the manifest from the proposal decides what
     * sendFiles uploads and what fetchFiles downloads, and any SoapServiceException stops the
     * remaining phases.
     */
    public void sync(String syncPathString) throws SoapServiceException {
        Logger.log(this, "sync(): syncPathString = [" + syncPathString + "]");
        SyncManifest syncManifest = null;
        Vector contentEls;  //used to store a list of all contentElements
        if (syncPathString == null || syncPathString.equals(""))
               throw new SoapServiceException("syncPathString is null");
        //collect content elements
        contentEls = collectContentElements(syncPathString);
        //call service with time stamps.
        syncManifest = sendProposal(contentEls); // (set percentage node here)
        sendFiles(syncManifest);                   // (set percentage node here)
        fetchFiles(syncManifest);                  // (set percentage node here)
    }

    /**
     * Builds three vectors with one entry per collected element (URI, last-modified date,
     * last-sync date) and asks the remote preSync operation for a manifest. An element with no
     * recorded sync date reports SyncManager.BEGINNING_OF_TIME.
     */
    private SyncManifest sendProposal(Vector contentEls) throws SoapServiceException {
        Logger.log(this, "sendDateStamps(): contentEls.size() = " + contentEls.size());
        Stack stack = new Stack();
        Vector uris = new Vector();
        Vector lastsync = new Vector();
        Vector lastmod = new Vector();
        String lastmodDate;
        URL rmtServUrl; //remote service URL
        for (int i = 0; i < contentEls.size(); i++) {
            ContentElement ce = (ContentElement) contentEls.elementAt(i);
            lastmodDate = ((ContentElement) contentEls.elementAt(i)).
                          getLastModified().toString();
                  //if syncDate is null, then it has never been sync'd
            if (SyncManager.getSyncDate(ce.getURL()) != null) {
                lastsync.insertElementAt(SyncManager.getSyncDate(ce.getURL()).toString(), i);
            } else {
                lastsync.insertElementAt(SyncManager.BEGINNING_OF_TIME, i);
            }
            // insertElementAt with an index equal to the current size appends, so all three
            // vectors stay aligned by position.
            uris.insertElementAt(ce.getURL().toString(), i);
            lastmod.insertElementAt(lastmodDate, i);
            // Advances the bar through 10–25%; for example 30 items give a step of 30/15 = 2, so
            // items 0, 2, …, 28 draw 10% to 24%.
            incrementPercentageNode(10, 25, i, contentEls.size());
        }
        // Credentials are pushed first and the per-item vectors after them, uris last; sendFiles
        // and fetchFiles use the same credentials-first layout.
        stack.push(XPath.findFirstNode(getLocalUserConfig(), "//password/text()").getNodeValue().trim());
        stack.push(XPath.findFirstNode(getLocalUserConfig(), "//username/text()").getNodeValue().trim());
        stack.push(lastsync);
        stack.push(lastmod);
        stack.push(uris);
        try {
            // The endpoint is re-read from the config for each call, so a newly saved SoapURL
            // applies to the next sync.
            rmtServUrl = new URL(XPath.findFirstNode(getLocalUserConfig(), "//SoapURL/text()").getNodeValue().trim());
            if (findSoapService() == null) {
                Logger.log(this, "soap service is null");
            }
            // Only this call passes the literal XML encoding style.
            XNode xnode = findSoapService().call("urn:sync:XoeSync", "preSync",
                    stack, rmtServUrl,
                    SoapConstants.LITERAL_XML_ENCODING_STYLE_URL);
            // An invalidPassword element in the reply aborts the sync before any manifest is
            // built.
            if (XPath.findFirstNode(syncContext, xnode,
                                    "//ns1:preSyncResponse/return/invalidPassword") != null) {
                System.err.println("sendProposal(): invalid password!!!");
                throw new SoapServiceException("Invalid Password");
            }
            Element element = (Element) XPath.findFirstNode(syncContext, xnode, "//ns1:preSyncResponse/return");
            return new SyncManifest(element);
        } catch (MalformedURLException mue) {
            // A malformed SoapURL, a stash error or an I/O error fails the sync as a SOAP error does.
            throw new SoapServiceException(mue.getMessage());
        } catch (StashException se) {
            throw new SoapServiceException(se.getMessage());
        } catch (IOException ioe) {
            throw new SoapServiceException(ioe.getMessage());
        }
    }

    /**
     * Uploads the manifest's send list through the remote sync operation. With nothing to send it
     * only walks the bar from 26% to 50% and returns, leaving sync dates untouched.
     */
    private void sendFiles(SyncManifest syncManifest) throws SoapServiceException {
        XNode xnode = null;
        String result;
        URL rmtServUrl = null;
        if (syncManifest.getSendList().size() == 0) {
            for (int i = 26; i < 51; i++)
                   setPercentageNode(i);
            return;
        }
        Stack stack = new Stack();
        Vector lastMods = new Vector();
        Vector uriStrs = new Vector();
        Vector datesAccessedStr = new Vector();
        // One timestamp serves as the access date sent for every file and as the sync date
        // recorded afterwards, so all files in a run share it.
        Date now = new Date();
        for (int i = 0; i < syncManifest.getSendList().size(); i++) {
            uriStrs.addElement(((ContentElement) syncManifest.getSendList().elementAt(i))
                                       .getURL().toString());
            lastMods.addElement(((ContentElement) syncManifest.getSendList()
                    .elementAt(i))
                    .getLastModified().toString());
            datesAccessedStr.addElement(now.toString());
            // Advances the bar through 25–50% as the request vectors are filled.
            incrementPercentageNode(25, 50, i, syncManifest.getSendList()
                                                      .size());
        }
        stack.push(XPath.findFirstNode(getLocalUserConfig(), "//password/text()").getNodeValue().trim());
        stack.push(XPath.findFirstNode(getLocalUserConfig(), "//username/text()").getNodeValue().trim());
        stack.push(datesAccessedStr);
        stack.push(lastMods);
        stack.push(uriStrs);
        // The send list itself goes last, above the string vectors describing it.
        stack.push(syncManifest.getSendList());
        try {
            rmtServUrl = new URL(XPath.findFirstNode(getLocalUserConfig(), "//SoapURL/text()").getNodeValue().trim());
            if (findSoapService() == null) {
                Logger.log(this, "soap service is null");
            }
            xnode = findSoapService()
                    .call("urn:sync:XoeSync", "sync",
                          stack, rmtServUrl);
            // The reply counts as success only when param1 is present; its value is logged but not
            // otherwise checked.
            result = XPath.findString(syncContext, xnode,
                                      "//ns1:syncResponse/param1");
            // Sync dates are recorded only after a reply with a result, so a failed upload leaves
            // the items with their old sync dates for the next proposal.
            Logger.log(this, "SOAP Sync result: [" + result + "]");
            // A reply without the result holds the peer's fault instead.
            if (result == null) throw new SoapServiceException(XPath.findString(xnode, "//Fault"));
            //record the sync dates, once the files have been sent
            for (int i = 0; i < syncManifest.getSendList().size(); i++)
                SyncManager.addSyncDate((ContentElement) syncManifest.getSendList().elementAt(i), now);
        } catch (MalformedURLException mue) {
            throw new SoapServiceException(mue.getMessage());
        }
    }

    /**
     * Downloads the manifest's fetch list through the remote fetch operation and stores each
     * returned part in the stash. Only URLs accepted by isInSyncDir are requested; if the list is
     * empty, or every URL is rejected, the bar is walked from 51% to 100% and no call is made.
     */
    private void fetchFiles(SyncManifest syncManifest) throws SoapServiceException {
        Logger.log(this, "fetch() called.");
        XNode xnode = null;
        String result;
        URL rmtServUrl = null;
        Stack stack;
        if (syncManifest.getFetchList().size() == 0) {
            for (int i = 51; i < 101; i++)
                   setPercentageNode(i);
            return;
        }
        Logger.log(this, "fetch() fetchableURLs = " +
                   syncManifest.getFetchList().size());
        Vector uriStrs = new Vector();
        for (int i = 0; i < syncManifest.getFetchList().size(); i++) {
            // Fetch list entries are URI strings, whereas the send list holds ContentElements.
            String uriStr = (String) syncManifest.getFetchList().elementAt(i);
            if (isInSyncDir(uriStr)) {
                uriStrs.addElement(uriStr);
            } else {
                Logger.log(this, "fetch(): skipping [" + uriStr + "], outside sync directory");
            }
            // Progress through 50–75% counts every entry, skipped ones included.
            incrementPercentageNode(50, 75, i, syncManifest.getFetchList()
                                                     .size());
        }
        if (uriStrs.size() == 0) {
            for (int i = 51; i < 101; i++)
                   setPercentageNode(i);
            return;
        }
        stack = new Stack();
        stack.push(XPath.findFirstNode(getLocalUserConfig(), "//password/text()").getNodeValue().trim());
        stack.push(XPath.findFirstNode(getLocalUserConfig(), "//username/text()").getNodeValue().trim());
        stack.push(uriStrs);
        // Passed empty to the call and read afterwards; part i is paired with the i-th kept URI,
        // so parts must come back in request order.
        Vector mimes = new Vector();
        try {
            rmtServUrl = new URL(XPath.findFirstNode(getLocalUserConfig(), "//SoapURL/text()").getNodeValue().trim());
            if (findSoapService() == null) {
                Logger.log(this, "soap service is null");
            }
            xnode = findSoapService().call("urn:sync:XoeSync", "fetch",
                    stack, rmtServUrl,
                    mimes);
            result = XPath.findString(syncContext, xnode,
                                      "//ns1:fetchResponse/param1");
            Logger.log(this, "SOAP fetch result: [" + result + "]");
            // A reply without the result holds the peer's fault instead.
            if (result == null) throw new SoapServiceException(XPath.findString(xnode, "//Fault"));
            ContentElement ce;
            BodyPart part;
            for (int i = 0; i < mimes.size(); i++) {
                part = (BodyPart) mimes.elementAt(i);
                ce = Stash.fetch((String) uriStrs.elementAt(i));
                // The modification date comes from the manifest, keyed by the URI string, so the
                // stored copy carries that date rather than the time of writing.
                Date modDate = new Date((String) syncManifest.getFetchModDates().get(uriStrs.elementAt(i)));
                Stash.put(Stash.getFactory().createContentElement(new URL((String) uriStrs.elementAt(i)),
                                                                  part.getBody(), modDate));
                incrementPercentageNode(75, 100, i, mimes.size());
            }
        } catch (MalformedURLException mue) {
            throw new SoapServiceException(mue.getMessage());
        } catch (StashException ste) {
            throw new SoapServiceException(ste.getMessage());
        } catch (IOException ioe) {
            throw new SoapServiceException(ioe.getMessage());
        }
    }

    // ---------------------------------
    // * * * * * helper methods * * * * *
    // ---------------------------------

    /**
     * iterate through the stash, collecting all non-directory content elements
     * place the elements in a vector
     */
    private Vector collectContentElements(String stashRootPath) throws SoapServiceException {
        System.err.println("collectContentElements() start!");
        try {
            ContentElement rootEl = Stash.fetch(stashRootPath);
            if (rootEl == null) throw new StashException(stashRootPath + " does not exist");
            // Recorded for isInSyncDir. A root that cannot be fetched fails the sync.
            syncRootURL = rootEl.getURL();
            Vector output = new Vector();
            // The progress counter restarts so each sync draws its first 10% again.
            this.counter = 0;
            getStashItems(rootEl, output);
            return output;
        } catch (StashException se) {
            throw new SoapServiceException(se.getMessage());
        }
    }

    /**
     * Accepts a URI only if, after both are normalised, it shares the root's scheme and authority
     * (ignoring case, with null matching only null) and its path starts with the root path. For
     * root stash:/home/default/data/sync, .../sync/a.xml passes, .../syncOld/a.xml fails the
     * prefix, and .../sync/../x normalises to /home/default/data/x and fails. An unparsable URI or
     * a null path is rejected.
     */
    private boolean isInSyncDir(String uriStr) {
        if (uriStr == null || syncRootURL == null) return false;
        try {
            URI uri = new URI(uriStr).normalize();
            URI base = new URI(syncRootURL.toString()).normalize();
            String scheme = uri.getScheme();
            String baseScheme = base.getScheme();
            if (baseScheme == null ? scheme != null : !baseScheme.equalsIgnoreCase(scheme)) return false;
            String auth = uri.getRawAuthority();
            String baseAuth = base.getRawAuthority();
            if (baseAuth == null ? auth != null : !baseAuth.equalsIgnoreCase(auth)) return false;
            String path = uri.getPath();
            String basePath = base.getPath();
            if (path == null || basePath == null) return false;
            // The trailing slash keeps sibling directories that share the root's name as a prefix
            // from matching.
            if (!basePath.endsWith("/")) basePath = basePath + "/";
            // Appending a slash lets a trailing .. segment be caught by the same /../ test as an
            // inner one.
            return path.startsWith(basePath) && (path + "/").indexOf("/../") < 0;
        } catch (URISyntaxException use) {
            return false;
        }
    }

    /**
     * Walks the stash tree depth-first, appending every non-directory element; directories are
     * descended into but never added. A childless non-directory passed in, such as a root that is
     * a single file, is added itself.
     */
    private void getStashItems(ContentElement ce, Vector output) {
        NodeList children = ce.getChildNodes();
        if (children.getLength() == 0 && !(ce instanceof StashDirectory)) {
            output.addElement(ce);
        }
        for (int i = 0; i < children.getLength(); i++) {
            ContentElement cel = (ContentElement) children.item(i);
            if (cel instanceof StashDirectory) {
                getStashItems(cel, output);
            } else {
                output.addElement(cel);
            }
            // The counter is shared across the recursion, so the first ten children visited
            // anywhere in the tree draw the bar.
            if (this.counter < 10)
                   incrementPercentageNode(0, 10, this.counter++, 10);
        }
    }

    /**
     * @sideeffects:
     *    + looks up the user config document in the stash
     *    + if no entry is found, the packaged config.xml is retrieved
     *    + then, a stash entry is created for future access.
     */
    private XElement getLocalUserConfig() {
        XElement config = null;
        XDocument doc = DocumentCache.fetchDocument("stash:/home/default/data/sync/userConfig.xml");
        // The cached document counts only if its root is a config element; otherwise the packaged
        // default is used.
        if (doc != null) config = (XElement) XPath.findFirstNode(doc, "config");
        if (config == null) {
            Logger.log(this, "Main.getLocalUserConfig(): fetch from stash is null.  " +
                       "Retrieving from package/config.xml...");
            XElement el = (XElement) DocumentCache
                    .fetchDocument(getRelativeSrc("config.xml")).getDocumentElement();
            try {
                URL stashURL = new URL("stash:/home/default/data/sync/userConfig.xml");
                String xml = XMLWriter.getXML(el);
                // Storing the packaged copy lets the next call find it in the stash; if the write
                // fails, null is returned.
                Stash.put(Stash.getFactory().createContentElement(stashURL, xml.getBytes()));
                config = el;
            } catch (IOException ioe) {
                Logger.log(this, ioe.toString());
                config = null;
            }
        }
        return config;
    }

    private void displaySettings(HttpServletResponse response) throws IOException {
        XDocument doc = getRelativeDocument("settings.xhtml");
        XElement config = getLocalUserConfig();
        Logger.log(this, "MY CONFIG: loaded");
        System.err.println("Main.displaySettings (): expanding xpath attributes");
        // The template is expanded first with the config element as context, then against its own
        // XPath attributes.
        DOMUtils.expandUsingXPathAttributes(doc, config, null);
        System.err.println("Main.displaySettings (): expanded xpath attributes");
        doc.expandUsingXPathAttributes();
        // These inputs are kept in fields for the SAVE request that follows; each settings display
        // replaces them.
        userNameInput = (Input) doc.getElementById("username");
        passwordInput = (Input) doc.getElementById("password");
        soapURLInput = (Input) doc.getElementById("SoapURL");
        syncDirInput = (Input) doc.getElementById("syncDir");
        System.err.println("Main.displaySettings (): printing doc to screen.");
        response.getWriter().print(doc);
    }

    /**
     * Builds the status bar dialog shown while a sync is running,
     * centred on the screen.
     **/
    private Dialog buildStatusBar() {
        XDocument doc = new XDocument();

        XElement htmlEl = (XElement) doc.createElementNS(
                "http://www.w3.org/1999/xhtml", "html");
        XElement bodyEl = (XElement) doc.createElementNS(
                "http://www.w3.org/1999/xhtml", "body");
        doc.appendChild(htmlEl);
        htmlEl.appendChild(bodyEl);

        XElement titleTable = (XElement) doc.createElementNS(
                "http://www.w3.org/1999/xhtml", "table");
        titleTable.setAttribute("width", "100%");
        titleTable.setAttribute("align", "center");
        titleTable.setAttribute("name", "title");
        bodyEl.appendChild(titleTable);
        XElement trTitleTable = (XElement) doc.createElementNS(
                "http://www.w3.org/1999/xhtml", "tr");
        trTitleTable.setAttribute("height", "10");
        trTitleTable.setAttribute("width", "100%");
        titleTable.appendChild(trTitleTable);
        XElement tdTitleTable = (XElement) doc.createElementNS(
                "http://www.w3.org/1999/xhtml", "td");
        tdTitleTable.setAttribute("height", "100%");
        tdTitleTable.setAttribute("width", "100%");
        tdTitleTable.setAttribute("align", "center");
        tdTitleTable.setAttribute("bgcolor", "#FFFFFF");
        trTitleTable.appendChild(tdTitleTable);
        XElement titleBold = (XElement) doc.createElementNS(
                "http://www.w3.org/1999/xhtml", "b");
        DOMUtils.setTextContent(titleBold, "Sync in progress...");
        tdTitleTable.appendChild(titleBold);

        XElement statBarTable = (XElement) doc.createElementNS(
                "http://www.w3.org/1999/xhtml", "table");
        // Starts 0% wide; setPercentageNode finds this table by its name attribute and rewrites
        // its width as progress advances.
        statBarTable.setAttribute("width", "0%");
        statBarTable.setAttribute("name", "statusBar");
        bodyEl.appendChild(statBarTable);
        XElement trStatBarTable = (XElement) doc.createElementNS(
                "http://www.w3.org/1999/xhtml", "tr");
        trStatBarTable.setAttribute("height", "10");
        trStatBarTable.setAttribute("width", "100%");
        statBarTable.appendChild(trStatBarTable);
        XElement tdStatBarTable = (XElement) doc.createElementNS(
                "http://www.w3.org/1999/xhtml", "td");
        tdStatBarTable.setAttribute("bgcolor", "#000000");
        tdStatBarTable.setAttribute("height", "100%");
        tdStatBarTable.setAttribute("width", "100%");
        trStatBarTable.appendChild(tdStatBarTable);
        DOMUtils.setTextContent(tdStatBarTable, "&nbsp;");
        Dialog d = new Dialog("Sync in progress...", false);
        d.setDocument(doc);
        // The dialog is packed to its content before centring; a 240x320 screen and 200x100 dialog
        // place it at (20, 110).
        d.pack();
        Dimension screenSize = ((IScreen) ServiceLocator
                .findImplementor(IScreen.INTERFACE)).getScreen().getSize();
        Dimension dialogSize = d.getSize();
        d.setLocation((screenSize.width - dialogSize.width)/2,
                      (screenSize.height - dialogSize.height)/2);
        return d;
    }

    /**
     * Finds the bar table in the status dialog by name, sets its width to percent and redraws it;
     * callers pass values from 0 to 100.
     */
    private void setPercentageNode(int percent) {
        ViewElement statusTable = (ViewElement) XPath.findFirstNode(statusBar.
                getDocument(),
                "//xhtml:table[@name='statusBar']");
        statusTable.setAttribute("width", percent + "%");
        statusTable.redrawNow(true);
    }

    /**
     * Use this to increment the percentage node (80% to 90%, for instance).
     *
     * @param percentageBegin
     * @param percentageEnd
     * @param numItemsLoaded
     * @param totalNumItems
     */
    private void incrementPercentageNode(int percentageBegin, int percentageEnd,
                                         int numItemsLoaded, int totalNumItems) {
        // Draws only on every incrAmt-th item, at begin plus numItemsLoaded/incrAmt. With fewer
        // items than points in the range the step is points per item: 5 items over 10–25 give 3,
        // so items 0 and 3 draw 10% and 11%. Otherwise it is items per point: 10 items over 0–10
        // give 1 and draw 0% to 9%.
        int incrAmt = 0;
        if (totalNumItems < (percentageEnd - percentageBegin))
              incrAmt = (percentageEnd - percentageBegin) / totalNumItems;
        else incrAmt = totalNumItems / (percentageEnd - percentageBegin);

        if (numItemsLoaded % incrAmt == 0)
              setPercentageNode(numItemsLoaded / incrAmt + percentageBegin);
    }

}
