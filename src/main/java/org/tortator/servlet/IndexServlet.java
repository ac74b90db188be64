package org.tortator.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tortator.core.dom.XDocument;

/***
 * Serves the index.xhtml page found relative to the servlet's
 * installed location.
 * 
 */

public class IndexServlet extends XoeServlet
{
    /**
     * Writes index.xhtml as text/html, or fails if it cannot be found.
     */

    protected void doGet ( HttpServletRequest req
                         , HttpServletResponse resp
                         ) throws ServletException
                                , IOException
    {
        // The content type is set before getWriter is called, so the writer is created with it.
        resp.setContentType ( "text/html"
                            );
        XDocument doc = getRelativeDocument ( "index.xhtml"
                                            );
        // A page the document cache cannot supply ends in a ServletException rather than an empty
        // response.
        if ( doc == null )
        {
            throw new ServletException ( "index.xhtml not found."
                                        );
        }
        PrintWriter out = resp.getWriter ();
        // The document is handed over as an object. A XoePrintWriter keeps it as a Document rather
        // than writing its text.
        out.print ( doc
                  );
    }
}
