/*
 * Adapts an XML configuration document to the ServletConfig interface, answering init-parameter
 * and servlet-name queries with XPath lookups over that document. The constructor substitutes an
 * empty xoe-config document when none is given. It derives the config URI and installed location
 * from the document's URL when the document is an XDocument that has one, and otherwise falls back
 * to the servlet's working directory. One static context is shared by all configs, so
 * XoeServlet.init registers every servlet into the same table.
 */
package org.tortator.servlet;

import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.tortator.core.content.Stash;
import org.tortator.core.dom.XDocument;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathParser;

public class XoeServletConfig implements ServletConfig
{
    /**
     * The requested name is placed between this prefix and PARAM_VALUE_SUFFIX, so the name "debug"
     * yields xoe:xoe-config/xoe:init-param[xoe:param-name='debug']/xoe:param-value/text().
     */
    private static final String PARAM_VALUE_PREFIX
      = "xoe:xoe-config/xoe:init-param[xoe:param-name='"
      ;

    private static final String PARAM_VALUE_SUFFIX
      = "']/xoe:param-value/text()"
      ;

    /**
     * Parsed once when the class loads and reused by every instance.
     */
    private static final XPath PARAM_NAME_XPATH
      = XPathParser.singleton.parse ( "xoe:xoe-config/xoe:init-param/xoe:param-name/text()"
                                    );

    /**
     * The leading // searches the whole document for a servlet-name, not only below xoe-config.
     */
    private static final XPath NAME_XPATH
      = XPathParser.singleton.parse ( "//xoe:servlet/xoe:servlet-name/text()"
                                    );

    /**
     * Static and package-visible, so XoeServlet reaches it directly to call putServlet.
     */
    static XoeServletContext context = new XoeServletContext ();

    private Document config;
    private String installedLocationURI;
    private String xoeConfigURI;

    public ServletContext getServletContext ()
    {
        return context;
    }

    public String getInitParameter ( String name
                                   )
    {
        if ( config != null )
        {
            return XPath.findString ( config
                                    , PARAM_VALUE_PREFIX + name + PARAM_VALUE_SUFFIX
                                    );
        }
        return null;
    }


    public Enumeration getInitParameterNames ()
    {
        if ( config == null )
        {
            return null;
        }
        NodeList nl = XPath.findNodes ( config
                                      , PARAM_NAME_XPATH
                                      );
        Vector v = new Vector ();
        // Walks the matches from last to first, so the enumeration lists names in reverse document
        // order: params a then b come out as b, a.
        for ( int i = nl.getLength ()-1
            ; i >= 0
            ; i--
            )
        {
            Node n = nl.item ( i
                             );
    
            v.addElement ( n.getNodeValue ()
                         );
        }
        return v.elements ();
    }

    public String getServletName ()
    {
        if ( config == null )
        {
            return null;
        }
        return XPath.findString ( config
                                , NAME_XPATH
                                );
    }

    /**
     * Read by XoeServlet.getRelativeSrc to resolve relative files.
     */
    String getInstalledLocationURI ()
    {
        return installedLocationURI;
    }

    /**
     * Reported by XoeServlet.getFeatures as the "config" feature value.
     */
    String getURI ()
    {
        return xoeConfigURI;
    }

    public XoeServletConfig ( Document config
                            , XoeServlet servlet
                            )
    {
        this.config = config;
        if ( this.config == null )
        {
            // The stand-alone xoe-config element in the tortator namespace lets the XPath lookups
            // run against a document that has no init-param or servlet entries.
            this.config = new XDocument ();
            this.config
              .appendChild
                ( this.config
                 .createElementNS ( "http://tortator.org/ns/2001"
                                  , "xoe-config"
                                  )
                )
              ;
        }

        // Only an XDocument carries a URL, so for a plain DOM Document xoeConfigURI stays null.
        if ( this.config instanceof XDocument )
        {
            URL url = ((XDocument ) this.config).getURL ();
            if ( url != null )
            {
                xoeConfigURI = url.toString ();
                // The config URL is cut before its last '/', whatever the platform's file
                // separator. For example, "file:/app/config.xml" gives "file:/app".
                installedLocationURI = xoeConfigURI.substring ( 0, xoeConfigURI.lastIndexOf ( '/' ));
            }
        }
        if ( installedLocationURI == null )
        {
            installedLocationURI = Stash.getWorkingDirectory ( servlet
                                                             ).toString ()
                                                              ;
        }
    }
}
