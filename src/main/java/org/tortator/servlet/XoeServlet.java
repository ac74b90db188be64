package org.tortator.servlet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.Callback;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XDocument;
import org.tortator.core.packages.XoePackage;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.services.SimpleServiceQuery;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.DocumentViewer;
import org.tortator.display.dom.xhtml.XHTMLDocument;
import org.tortator.services.IApplication;
import org.tortator.services.IClipboard;
import org.tortator.services.IHistory;

/**
 * Runs a servlet inside a XOE document viewer. DOM events become requests, they are serviced
 * in-process, and the document produced is shown in the viewer. The wrapped servlet is either this
 * instance or one given to the constructor.
 */
public abstract class XoeServlet extends HttpServlet
                              implements IApplication
{
    /**
     * Keywords reserved for XOE navigation (Back, Forward, ...)
     */

    private static final String XOE_PREFIX     = "xoe.";
    /**
     * handleHistory and handleClipboard compare these names by identity, so a path must be
     * interned before it is tested against them.
     */
    private static final String XOE_BACK       = "xoe.Back";
    private static final String XOE_FORWARD    = "xoe.Forward";
    private static final String XOE_CUT        = "xoe.Cut";
    private static final String XOE_COPY       = "xoe.Copy";
    private static final String XOE_PASTE      = "xoe.Paste";
    private static final String XOE_SELECT_ALL = "xoe.SelectAll";

    /**
     * Service locator queries used for retrieving clipboard and history services.
     */

    protected static final SimpleServiceQuery clipboardServiceQuery
      = new SimpleServiceQuery ( IClipboard.INTERFACE
                               );
    protected static final SimpleServiceQuery historyServiceQuery
      = new SimpleServiceQuery ( IHistory.INTERFACE
                               );

    /**
     * The filename where the user configuration is held.
     * This file is fetched from the package workspace.
     */

    protected static final String USER_CONFIG_FILENAME
      = "config.xml"
      ;

    /**
     * The XML configuration document, read from the package workspace.
     */

    protected XDocument userConfig;

    /**
     * If the document that is opened in the document viewer has links that are
     * to be displayed in this viewer, then whether to propagate the history
     * (forward, back) to the new viewer.
     */

      protected boolean propagateHistory = false;

    /**
     * A servlet embedded by this servlet (so we still think this
     * servlet implements the Servlet interface)
     */

    private GenericServlet servlet;

    /**
     * The document to display.
     */

    private XDocument viewdoc;

    /**
     * The viewer within which this servlet display its document
     */

    private DocumentViewer viewer;

    /**
     * The title document viewer.
     */

    private DocumentViewer title;

    /**
     * One response and one request, allocated once and reused.
     */

    private XoeServletResponse response = new XoeServletResponse ();
    /**
     * These objects are reused for every request, and redirect() may replace them with another
     * servlet's pair.
     */
    private XoeServletRequest  request  = new XoeServletRequest ();

    /**
     * If the servlet is running - causes events to be ignored.
     */

    private boolean running;

    /**
     * Set if the user is tracking navigation history.
     */

    private IHistory history;

    /**
     * Files in this servlet are loaded relative to this location.
     * By default its location from which its config is derived.
     */

    private String installedLocationURI;

    /**
     * This is the default Callback that just calls the service method
     * using the information that it has available.
     */

    protected Callback defaultCallback = new Callback ()
    {
        // Events that arrive while a request is being serviced are dropped, so an event fired
        // during service cannot re-enter it.
        public void invoke ( Node source
                           , Object payload
                           )
        {
            // throw out events that occur whilst servlet running:

            if ( running )
                return;

            // The flag is set just before the try, so the finally clears it even when servicing
            // throws.
            running = true;
            try
            {
                Logger.log ( this
                           , " payload = [" + payload + "]"
                           );
                    // -- set up the request:

                String method = ((Element)source).getAttribute ( "method" );
                // The method name is upper-cased, so "post" and "POST" give the same request.
                if ( method == null )
                    method = "GET";
                else
                    method = method.toUpperCase ();

                // The event payload becomes the request path; a payload that is not a String fails
                // this cast.
                request.reset ( method
                              , (String) payload
                              );

                // The node that fired the event is passed to the servlet under this attribute
                // name.
                request.setAttribute ( XoeServletRequest.NODE, source );

                    // -- service the request:
  
                long start = System.currentTimeMillis ();
                // service returns null on failure or when there is no usable output; the current
                // page then stays shown.
                XDocument doc = service ( request
                                        , response
                                        );
                long fin = System.currentTimeMillis ();
  
                    // -- output the response:
  
                if ( doc != null )
                {
                    setDisplayedDocument ( doc
                                         );
                }
                Logger.log ( this
                           , "service  = " + (fin-start) + "ms"
                           );
            } finally
            {
                running = false;
            }
        }
    };

    /**
     * Builds the config from doc, where null gives an empty xoe-config. It registers the wrapped
     * servlet in the shared context, runs GenericServlet initialisation, then passes the config on
     * through init(ServletConfig).
     */
    public void init ( Document doc
                     ) throws Exception
    {
        XoeServletConfig config = new XoeServletConfig ( doc, this );
        String servletName = config.getServletName ();
        if ( servletName == null )
            servletName = servlet.toString ();
        // The name is the config's servlet-name, or the servlet's toString() when none is set. A
        // later servlet registered under the same name replaces this entry.
        XoeServletConfig.context.putServlet ( servletName, servlet );
        // GenericServlet keeps this config for getServletConfig(). getViewableDocument treats a
        // non-null config as the sign that init has run.
        super.init ( config
                   );
        init ( config
             );
    }

    /**
     * XoeServlet functionality list.
     */

    public final String[] getFunctionalities ()
    {
        // Example: {"a", "b"} becomes {"a", "b", "application"}, and a null list gives
        // {"application"}.
        String[] fnc = copyInto ( getServletFunctionalities ()
                                , 1
                                );
        fnc [fnc.length-1] = "application";
        return fnc;
    }

    public final String[] getInterfaces ( String functionality
                                        )
    {
        // Queries for "application" are answered here and never reach getServletInterfaces.
        if ( "application".equals ( functionality ))
            return new String[] {IApplication.INTERFACE};
        // copyInto always returns a new array, and a null result from the subclass becomes an
        // empty array.
        return copyInto ( getServletInterfaces ( functionality
                                               )
                        );
    }

    public final String[] getFeatures ( String functionality
                                      )
    {
        if ( "application".equals ( functionality ))
        {
            XoeServletConfig config = (XoeServletConfig) getServletConfig ();
            // A key/value pair. The value is null before init, or when the config document has no
            // URL.
            return new String[] {"config"
                                , config == null
                                  ? null
                                  : config.getURI ()
                                };
        }
        return copyInto ( getServletFeatures ( functionality
                                             )
                        );
    }

    public String[] getInformation ()
    {
        return null;
    }

    /**
     * Retrieves a viewable document that is initialised if not already done so.
     */

    public XDocument getViewableDocument ()
    {
        // Synchronized, so the view document of an instance is built and loaded at most once.
        synchronized ( this )
        {
            // If not yet initialised, init runs with an empty configuration. A failure is only
            // logged, and the view is still built.
            if ( getServletConfig () == null )
            {
               try
               {
                   init ( (Document) null
                        );
               } catch ( Exception e )
               {
                   Logger.log ( this, "Exception thrown when trying to init wrapped Servlet " + servlet + " before getViewableDocument ()" );
                   Logger.log ( this, e );
               }
            }
        
            // Layout: a table filling the area, with the title iframe in the first row and the
            // main viewer iframe in the second.
            if ( viewdoc == null )
            {
                viewdoc = new XHTMLDocument ();
                createCallbacks ( viewdoc
                                );
                viewdoc.setCallbackPropagate ( false
                                             );

                Element table;
  
                table
                  = viewdoc.createElement ( "table"
                                          );
                table.setAttribute ( "cellspacing"
                                   , "0"
                                   );
                table.setAttribute ( "cellpadding"
                                   , "0"
                                   );
                table.setAttribute ( "width"
                                   , "100%"
                                   );
                table.setAttribute ( "height"
                                   , "100%"
                                   );
                viewdoc.appendChild ( table
                                    );
    
                Element tr;
                Element td;
                Element iframe;
    
                    // title iframe:
    
                tr = viewdoc.createElement ( "tr"
                                           );
                table.appendChild ( tr
                                  );
      
                td = viewdoc.createElement ( "td"
                                           );
                td.setAttribute ( "valign"
                                , "top"
                                );
                td.setAttribute ( "width"
                                , "100%"
                                );
                tr.appendChild ( td
                               );
    
                iframe = viewdoc.createElement ( "iframe"
                                               );
                iframe.setAttribute ( "width"
                                    , ""
                                    );
                iframe.setAttribute ( "height"
                                    , ""
                                    );
                iframe.setAttribute ( "id"
                                    , "title"
                                    );
                td.appendChild ( iframe
                               );
    
                    // kept here so that we don't need to javacast
                    // each time updates are made:
    
                title = (DocumentViewer ) iframe;
      
                    // 2nd iframe:
    
                tr = viewdoc.createElement ( "tr"
                                           );
                tr.setAttribute ( "height"
                                , "*"
                                );
                table.appendChild ( tr
                                  );
        
                td = viewdoc.createElement ( "td"
                                           );
                td.setAttribute ( "valign"
                                , "top"
                                );
                td.setAttribute ( "width"
                                , "100%"
                                );
                tr.appendChild ( td
                               );
      
                iframe = viewdoc.createElement ( "iframe"
                                               );
                iframe.setAttribute ( "width"
                                    , "100%"
                                    );
                iframe.setAttribute ( "height"
                                    , "100%"
                                    );
                td.appendChild ( iframe
                               );
    
                    // kept here so that we don't need to javacast
                    // each time updates are made:
    
                viewer = (DocumentViewer ) iframe;
    
                    // set up history tracking if needed:
    
                if (( viewer != null ) && ( history != null ))
                {
                    history.trackHistory ( viewer
                                         , propagateHistory
                                         );
                }

                    // load the initial document:
    
                request.reset ( "GET"
                              , ""
                              );

                // Still inside the lock, so a concurrent caller waits until the first page has
                // been loaded.
                setDisplayedDocument ( service ( request
                                               , response
                                               )
                                     );
            }
        }
        return viewdoc;
    }

    /**
     * Passes the config on to the wrapped servlet. This is skipped when the servlet wraps itself,
     * since that call would come straight back here.
     */
    public void init ( ServletConfig config
                     ) throws ServletException
    {
        if ( servlet != this )
        {
            servlet.init ( config
                         );
        }
    }

    protected void doGet ( HttpServletRequest req
                         , HttpServletResponse resp
                         ) throws ServletException
                                , IOException
    {
        XDocument doc;
        String filename = req.getPathInfo ();
        // An empty path info shows default.xhtml, whose XPath attributes are expanded.
        if ( "".equals ( filename ))
        {
            filename = "default.xhtml";
            doc = getRelativeDocument ( filename
                                      );
            if ( doc == null )
            {
                throw new ServletException ( filename + " not found" );
            }
            DOMUtils.expandUsingXPathAttributes ( doc
                                                , null
                                                , null
                                                );
            resp.setContentType ( "text/html"
                                );
            resp.getWriter ().print ( doc
                                    );
        } else
        {
            // A path that climbs above the installed location, such as "a/../../b", is not loaded,
            // and doc stays null.
            doc = isContainedPath ( filename )
                  ? getRelativeDocument ( filename
                                        )
                  : null;
            if ( filename.startsWith ( XOE_PREFIX ))
            {
                // Interned so the reserved names can be matched by identity.
                filename = filename.intern ();
                if ( handleHistory ( filename ) || handleClipboard ( filename ))
                {
                    // The handler has already acted at this point. A resource file with the same
                    // name as a reserved URL is then treated as a setup error.
                    if ( doc != null )
                    {
                        throw new Error ( filename + " is a reserved XOE URL but exists in the resources of " + this );
                    }
                }
            } else
            {
                // A path with no matching document produces no output and no error.
                if ( doc != null )
                {
                    resp.setContentType ( "text/html"
                                        );
                    PrintWriter out = resp.getWriter ();
                    out.print ( doc
                              );
                }
            }
        }
    }

    /**
     * Returns whether the relative filename stays below the location
     * it is resolved against.
     */

    private static boolean isContainedPath ( String filename
                                           )
    {
        // Tracks directory depth segment by segment; ".." lowers it and "." is ignored. Example:
        // "a/../b" goes 1, 0, 1 and passes, while "../x" drops to -1 and fails. '/', '\\' and
        // File.separator all split segments, and empty segments are skipped.
        int depth = 0;
        StringTokenizer st
          = new StringTokenizer ( filename
                                , "/\\" + File.separator
                                );
        while ( st.hasMoreTokens ())
        {
            String part = st.nextToken ();
            if ( "..".equals ( part ))
            {
                if ( --depth < 0 )
                    return false;
            } else if ( !".".equals ( part ))
            {
                depth++;
            }
        }
        return true;
    }

    /**
     * Invokes its servlet.
     * Tries to return an XDocument object.
     * (If this is not possible, it tries to do so
     * at the expense of some document parsing).
     */

    private XDocument service ( XoeServletRequest  req
                              , XoeServletResponse resp
                              )
    {
        // Runs the wrapped servlet and follows redirects until a pass sets none. Output is taken
        // as an XDocument directly, or parsed from bytes in the response's character encoding; any
        // other output gives null. Any Throwable is logged and null is returned.
        XDocument doc = null;
        try
        {
            // The page currently shown is passed to the servlet; it is null before a viewer
            // exists.
            req.setAttribute ( XoeServletRequest.DOCUMENT
                             , getDisplayedDocument ()
                             );

            for ( ;; )
            {
                // Each pass starts from a reset response. The loop only ends when a pass sets no
                // redirect.
                resp.reset ();
                long start = System.currentTimeMillis ();
                servlet.service ( req
                                , resp
                                );
                long fin = System.currentTimeMillis ();
                Logger.log ( this
                           , "doGet   = " + (fin-start) + "ms"
                           );
    
                if ( resp.redirect != null )
                {
                    // Redirects are always reissued as GET.
                    req.reset ( "GET"
                              , resp.redirect
                              );
                } else
                {
                    Object output = resp.getOutputData ();
                    if ( output instanceof XDocument )
                    {
                        doc = (XDocument ) output;
                    } else
                    {
                        if ( output instanceof ByteArrayOutputStream )
                        {
                            doc = DOMlet.create ( ((ByteArrayOutputStream)output).toString ( resp.getCharacterEncoding ()).toCharArray ()
                                                , "unknown"
                                                );
                        }
                    }
                    break;
                }
            }
        } catch ( java.lang.Throwable t )
        {
            // The stack trace goes to the wrapped servlet's log rather than being thrown.
            StringWriter sw = new StringWriter ();
            PrintWriter out = new PrintWriter ( sw );
            t.printStackTrace ( out );
            servlet.log ( sw.toString ());
        }
        return doc;
    }

    /**
     * Takes over another servlet's display state, so both instances draw into the same view
     * document, viewers and request/response pair. A null argument changes nothing, and history
     * and config are not taken over.
     */
    public void redirect ( XoeServlet servlet
                         )
    {
        if ( servlet != null )
        {
            viewdoc = servlet.viewdoc;
            viewer  = servlet.viewer;
            title   = servlet.title;

            response = servlet.response;
            request  = servlet.request;
        }
    }

    /**
     * The default location of general data and preferences files held in an
     * implementation specific manner by the application.
     * This returns the the package workspace uri. 
     */

    protected String getDataDir ()
    {
        // Gives the same URI as getWorkspaceURI.
        return Stash.getPackageWorkspaceURI ( "default"
                                            , getPackageName ()
                                            );
    }

    /**
     * Load up a file from the package workspace or the distribution.
     */
    protected XDocument getFileFromPackageWorkspace ( String filename
                                                    ) throws IOException
    {
        return DocumentCache.fetchFromPackageWorkspace ( filename
                                                       , getWorkspaceURI ()
                                                       , getArchiveURI ()
                                                       );
    }

    /**
     * The user modifiable XDocument configuration object (for some applications).
     */

    protected XDocument getUserConfig () throws ServletException
                                              , IOException
    {
        // Loaded once and then cached. A missing file is not cached, so every later call tries
        // again and throws.
        if ( userConfig == null )
        {
            userConfig = getFileFromPackageWorkspace ( USER_CONFIG_FILENAME
                                                     );
            if ( userConfig == null )
                throw new ServletException ( "no " + USER_CONFIG_FILENAME + " found" );
        }
        return userConfig;
    }

    /**
     * The package workspace URI.
     */

    protected String getWorkspaceURI ()
    {
        return Stash.getPackageWorkspaceURI ( "default"
                                            , getPackageName ()
                                            );
    }

    /**
     * The archive URI.
     */

    protected String getArchiveURI ()
    {
            return Stash.getPackageArchiveURI ( getPackageURI ()
                                              );
    }

    /**
     * The local name of the xoe package.
     */

    public String getPackageName ()
    {
        // Falls back to "xoe-servlet" when the class was not loaded from a XoePackage.
        // getPackageURI uses the same fallback, so name and URI then coincide.
        XoePackage xp = XoePackage.getPackage ( getClass ());
        if ( xp != null )
            return xp.getName ();
        return "xoe-servlet";
    }

    /**
     * Returns the URI of the XoePackage used to load this object (if any).
     */

    public String getPackageURI ()
    {
        XoePackage xp = XoePackage.getPackage ( getClass ());
        if ( xp != null )
            return xp.getPackageURI ();
        return "xoe-servlet";
    }

    /**
     * Sets the displayed document.
     * The argument doc may be null, in which case the call is ignored.
     */

    protected void setDisplayedDocument ( Document doc
                                        )
    {
        // A null document is neither shown nor recorded, so a failed request leaves the previous
        // page in place.
        if (( viewer != null ) && ( doc != null ))
        {
            viewer.setDocument ( doc
                               );
            if ( history != null )
            {
                // The shown document is recorded only when trackHistory() found a history service.
                history.forward ( viewer
                                , doc
                                , null
                                );
            }
        } else
        {
            Logger.log ( this, "WARNING: ignoring setDisplayedDocument call.\nviewer == " + viewer + " doc == " + doc );
        }
    }

    /**
     * Registers the default callback for the usual event attributes.
     */

    protected void createCallbacks ( XDocument doc
                                   )
    {
        // Every listed event attribute, as well as href and action, is routed to defaultCallback,
        // so all of them end in service().
        doc.setCallback ( "onload"
                        , defaultCallback
                        );
        doc.setCallback ( "onclick"
                        , defaultCallback
                        );
        doc.setCallback ( "onmouseover"
                        , defaultCallback
                        );
        doc.setCallback ( "onmouseout"
                        , defaultCallback
                        );
        doc.setCallback ( "onmousedown"
                        , defaultCallback
                        );
        doc.setCallback ( "onmouseup"
                        , defaultCallback
                        );
        doc.setCallback ( "onchange"
                        , defaultCallback
                        );
        doc.setCallback ( "href"
                        , defaultCallback
                        );
        doc.setCallback ( "action"
                        , defaultCallback
                        );
    }

    /**
     * Registers the default callbacks on the view document.
     */

    protected void createCallbacks ()
    {
        createCallbacks ( viewdoc
                        );
    }

    /**
     * Populates the document fields by setting value="" attributes for all
     * elements with a name="" attribute.
     */

    public static void populateFields ( XDocument doc
                                      , Hashtable infos
                                      )
    {
        // Every element whose name attribute matches a key gets that key's value as its value
        // attribute. Example: {"user" -> "ann"} sets value="ann" on each element with name="user".
        // Keys and values must be Strings, or the casts fail.
        Enumeration nameEnumeration = infos.keys ();
        if ( nameEnumeration != null )
        {
            while ( nameEnumeration.hasMoreElements ())
            {
                String name = (String ) nameEnumeration.nextElement ();
                String value = (String ) infos.get ( name );
                NodeList fields
                  = XPath.findNodes ( doc
                                    , "//*[@name='" + name + "']"
                                    );

                for ( int i = fields.getLength ()-1
                    ; i >= 0
                    ; i--
                    )
                {
                    Element e = (Element ) fields.item ( i
                                                       );
                    e.setAttribute ( "value"
                                   , value
                                   );
                }
            }
        }
    }

    /**
     * Uses populateFields with the currently displayed document.
     */

    public void populateFields ( Hashtable infos
                               )
    {
        // The displayed document must be an XDocument for this cast.
        populateFields ( (XDocument) getDisplayedDocument ()
                       , infos
                       );
    }

    /**
     * This can be used by some subclasses that need the viewer
     * rather than the document.
     */

    protected DocumentViewer getDocumentViewer ()
    {
        return viewer;
    }

    /**
     * Returns the currently displayed document.
     */

    protected Document getDisplayedDocument ()
    {
        if ( viewer != null )
        {
            return viewer.getDocument ();
        }
        return null;
    }

    /**
     * Sets the title document to be displayed.
     */

    protected void setTitleDocument ( Document doc
                                    )
    {
        if ( title != null )
            title.setDocument ( doc
                              );
    }

    /**
     * Returns the currently displayed title document.
     */

    protected Document getTitleDocument ()
    {
        if ( title != null )
        {
            return title.getDocument ();
        }
        return null;
    }

    /**
     * Returns the URI of the given relative file.
     */

    public String getRelativeSrc ( String filename
                                 )
    {
        // Valid only after init, since it casts the servlet config. Example: location "file:/app"
        // and "index.xhtml" give "file:/app/index.xhtml" when File.separator is "/". A trailing
        // separator is not doubled.
        String location
          = ((XoeServletConfig)getServletConfig()).getInstalledLocationURI ();
        if ( location == null )
        {
            location = Stash.getWorkingDirectory ( this
                                                 ).toString ()
                                                  ;
        }
        if ( location.endsWith ( File.separator ))
            return location + filename;
        return location + File.separator + filename;
    }

    /**
     * Returns the DOM Document of the given relative xml file.
     */

    public XDocument getRelativeDocument ( String filename
                                         )
    {
        XDocument document = DocumentCache.fetchDocument ( getRelativeSrc ( filename
                                                                          )
                                                         );
        // The package workspace and archive URIs are set on the root element in the XOE namespace,
        // replacing any earlier values. A document without a root element is returned unchanged.
        if (( document != null ) && ( document.getDocumentElement () != null ))
        {
            document.getDocumentElement ()
             .setAttributeNS ( "http://tortator.org/ns/2001"
                             , "pkg-workspace"
                             , getWorkspaceURI ()
                             );
            document.getDocumentElement ()
             .setAttributeNS ( "http://tortator.org/ns/2001"
                             , "pkg-archive"
                             , getArchiveURI ()
                             );
        }
        return document;
    }

    protected boolean handleClipboard ( String filename
                                      )
    {
        // Interned here too, so callers need not intern first. Returns true only for the four
        // reserved names. The clipboard service found is cast and used directly.
        filename = filename.intern ();
        if ( filename == XOE_CUT )
        {
            ((IClipboard)ServiceLocator.findService ( clipboardServiceQuery
                                                    )
            ).cut ();
            return true;
        }
        if ( filename == XOE_COPY )
        {
            ((IClipboard)ServiceLocator.findService ( clipboardServiceQuery
                                                    )
            ).copy ();
            return true;
        }
        if ( filename == XOE_PASTE )
        {
            ((IClipboard)ServiceLocator.findService ( clipboardServiceQuery
                                                    )
            ).paste ();
            return true;
        }
        if ( filename == XOE_SELECT_ALL )
        {
            ((IClipboard)ServiceLocator.findService ( clipboardServiceQuery
                                                    )
            ).selectAll ();
            return true;
        }
        return false;
    }

    /**
     * Handles the back and forward buttons in the history.
     */

    protected boolean handleHistory ( String filename
                                    )
    {
        // Identity comparison, so filename must already be interned, as doGet does. Back or
        // forward without a history service throws an Error instead of returning false.
        if (( filename == XOE_BACK ) || ( filename == XOE_FORWARD ))
        {
            if ( history != null )
            {
                if ( filename == XOE_BACK )
                {
                    history.back ( viewer
                                 );
                } else
                {
                    history.forward ( viewer
                                    );
                }
                return true;
            } else
            {
                throw new Error ( "trying to go back using " + filename + " with no IHistoryService object set." );
            }
        }
        return false;
    }

    /**
     * Returns the URI to make an HTTP call to go back in the navigation
     * history
     */

    public String getBackURLString ()
    {
        // The reserved name itself, which doGet hands to handleHistory.
        return XOE_BACK;
    }

    /**
     * Tracks the history using the local service.
     */

    public void trackHistory ()
    {
        // Must run before getViewableDocument builds the view for that viewer to be tracked.
        history = (IHistory) ServiceLocator.findService ( historyServiceQuery
                                                        );
    }

    /**
     * Sets whether history is propagated to new viewers.
     * This defaults to false.
     */

    public void setPropagateHistory ( boolean propagate
                                    )
    {
        propagateHistory = propagate;
    }

    /**
     * Returns whether history is propagated to new viewers.
     */

    public boolean doesPropagateHistory ()
    {
        return propagateHistory;
    }

    /**
     * Copies the input to a new array extended by padding null elements.
     */

    private String[] copyInto ( String[] src
                              )
    {
        return copyInto ( src
                        , 0
                        );
    }

    /**
     * Always returns a new array of length src.length + padding, and a null src counts as empty.
     * Example: 2 entries with padding 1 give length 3, with the last slot null.
     */
    private String[] copyInto ( String[] src
                              , int padding
                              )
    {
        int len = 0;
        if ( src != null )
            len = src.length;
        String[] dst = new String[len + padding];
        if ( len > 0 )
            System.arraycopy ( src, 0, dst, 0, len );
        return dst;
    }

    /**
     * Wrapping servlets can override this to return a set of
     * functionality URIs; "application" is appended to them by
     * getFunctionalities.
     */

    protected String[] getServletFunctionalities ()
    {
        // null is allowed and results in just {"application"}.
        return null;
    }

    /**
     * Returns the interfaces the servlet implements.
     * The array returned may be null.
     */

    protected String[] getServletInterfaces ( String functionality
                                            )
    {
        return null;
    }

    /**
     * Gets a set of features implied from an interface.
     */

    protected String[] getServletFeatures ( String functionality
                                          )
    {
        return null;
    }

    /**
     * Returns the parameter in the URL.
     */

    public static String getURLParameter ( String url
                                         , String name
                                         )
    {
        // skip past base 

        int pos = url.indexOf ( '?'
                              );
        // Only the text after the first '?' is read. Names and values are URL-decoded, so "a+b"
        // gives "a b", and the first match wins. A pair without '=' has the value "". A pair that
        // fails to decode is logged and skipped.
        if ( pos == -1 )
            return null;

        // remove base from url:

        String params = url.substring ( pos+1
                                      );

        StringTokenizer st
          = new StringTokenizer ( params
                                , "&"
                                );
        while ( st.hasMoreTokens ())
        {
            try
            {
                String pv = st.nextToken ();
                pos = pv.indexOf ( '='
                                 );
                String n;
                String v;
                if ( pos == -1 )
                {
                    n = pv;
                    v = "";
                } else
                {
                    n = pv.substring ( 0, pos );
                    v = pv.substring ( pos + 1 );
                }
                if ( URLDecoder.decode ( n
                                       ).equals ( name
                                                )
                   )
                {
                    return URLDecoder.decode ( v
                                             );
                }
            } catch ( Exception e )
            {
                Logger.log ( XoeServlet.class, e );
            }
        }
        return null;
    }

    public XoeServlet ()
    {
        // With no servlet given, this instance serves its own requests.
        this ( null
             );
    }

    /**
     * Simple constructor for encapsulating a public servlet within.
     */

    public XoeServlet ( GenericServlet servlet
                      )
    {
        super ();
        if ( servlet == null )
            servlet = this;
        this.servlet = servlet;
    }

    /**
     * Extensible constructor allowing servlet properties like display
     * areas to be easily transferred from one instance
     * to the next.
     */

    public XoeServlet ( XoeServlet servlet
                      )
    {
        super ();
        // redirect runs first, so this instance serves its own requests while drawing into the
        // other servlet's view.
        redirect ( servlet
                 );
        this.servlet = this;
    }
}
