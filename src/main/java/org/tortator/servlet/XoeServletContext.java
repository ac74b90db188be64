/*
 * Keeps a name-to-servlet table that XoeServlet.init fills through putServlet, and sends the
 * logging methods to Logger. Most other ServletContext methods throw NotImplemented instead of
 * returning a value. The version getters report servlet API 2.2.
 */
package org.tortator.servlet;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import kaffe.util.NotImplemented;

import org.tortator.core.util.Logger;

/**
 * This is a very simple implementation of the ServletContext.
 * It is used by wrapping servlets for logging etc, which is
 * directed to the simple Logger.
 */

public class XoeServletContext implements ServletContext
{

    // contains servlets:

    private Hashtable servlets
      = new Hashtable ();

    /**
     * Hashtable.get gives null for a name that was never registered.
     */
    public Servlet getServlet ( String servletName
                              ) throws ServletException
    {
        return (Servlet ) servlets.get ( servletName
                                       );
    }

    /**
     * The enumeration reads the live table, so it reflects servlets registered after it was
     * obtained.
     */
    public Enumeration getServlets ()
    {
        return servlets.elements ();
    }

    public Enumeration getServletNames ()
    {
        // Servlets are registered under the servlet-name of their config,
        // or under their toString () if none is given.

        return servlets.keys ();
    }

    /**
     * Every message goes to Logger under the fixed "XoeServlet" tag.
     */
    public void log ( String msg
                    )
    {
        Logger.log ( "XoeServlet", msg );
    }

    /**
     * Logs the message first, then the exception, as two separate Logger entries under the same
     * tag.
     */
    public void log ( Exception e
                    , String msg
                    )
    {
        Logger.log ( "XoeServlet", msg );
        Logger.log ( "XoeServlet", e );
    }

    /**
     * Paths, MIME types, attributes, init parameters, dispatchers and resources are not supported;
     * these methods throw NotImplemented.
     */
    public String getRealPath ( String path
                              )
    {
        throw new NotImplemented ();
    }

    public String getMimeType ( String file
                              )
    {
        throw new NotImplemented ();
    }

    public String getServerInfo ()
    {
        throw new NotImplemented ();
    }

    public Object getAttribute ( String name
                               )
    {
        throw new NotImplemented ();
    }

    public java.util.Enumeration getAttributeNames ()
    {
        throw new NotImplemented ();
    }

    public void setAttribute ( String name
                             , Object value
                             )
    {
        throw new NotImplemented ();
    }

    public void removeAttribute ( String name
                                )
    {
        throw new NotImplemented ();
    }

    public ServletContext getContext ( String uripath
                                     )
    {
        throw new NotImplemented ();
    }

    public String getInitParameter ( String name
                                   )
    {
        throw new NotImplemented ();
    }

    public java.util.Enumeration getInitParameterNames ()
    {
        throw new NotImplemented ();
    }

    /**
     * Together with getMinorVersion this reports version 2.2.
     */
    public int getMajorVersion ()
    {
        return 2;
    }

    public int getMinorVersion ()
    {
        return 2;
    }

    public javax.servlet.RequestDispatcher getNamedDispatcher ( String name
                                                              )
    {
        throw new NotImplemented ();
    }

    public javax.servlet.RequestDispatcher getRequestDispatcher ( String path
                                                                )
    {
        throw new NotImplemented ();
    }

    public java.net.URL getResource ( String path
                                    )
    {
        throw new NotImplemented ();
    }

    public java.io.InputStream getResourceAsStream ( String path
                                                   )
    {
        throw new NotImplemented ();
    }

    /**
     * Unlike the other log methods, this passes the message itself as Logger's first argument
     * rather than the "XoeServlet" tag.
     */
    public void log ( String msg
                    , Throwable t
                    )
    {
        Logger.log ( msg
                   , t
                   );
    }

    /**
     * Hashtable.put replaces any servlet already stored under the same name. It throws
     * NullPointerException on a null name or servlet, which is why XoeServlet.init supplies
     * toString() when the config has no name.
     */
    public void putServlet ( String name
                           , Servlet servlet
                           )
    {
        servlets.put ( name
                     , servlet
                     );
    }
}
