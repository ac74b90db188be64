/*
 * Serves control-panel pages as a servlet whose path info picks either a page or an action. Page
 * paths load the named document, let the matching helper fill it from device data, and write it
 * out. Action paths change the displayed document or the device and write no page. Any other path
 * goes to the base servlet's doGet.
 */
package org.tortator.controlpanel;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tortator.core.device.IScreenRotate;
import org.tortator.core.dom.XDocument;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.Logger;
import org.tortator.display.dom.xhtml.Dialog;
import org.tortator.servlet.XoeServlet;

public class Main extends XoeServlet
{
    public Main ()
    {
    }


    public void init (ServletConfig config)
    throws ServletException
    {
        super.trackHistory ();
    }


    public void doGet (HttpServletRequest request, HttpServletResponse
    response)
    throws ServletException, IOException
    {
        XDocument doc = null;
        String path = request.getPathInfo ();

        Logger.log (this, "path = " + path);
        
        // The path is compared with equals, so a null path info throws NullPointerException here.
        if (path.equals (""))
        {
            doc = this.getRelativeDocument ("index.xhtml");
        }
        else if (path.equals ("timezoneSelect"))
        {
            // Acts on the document already on screen, so no new page is written.
            TimeDate.displayTimezone (request.getParameter ("timezone"),
            super.getDisplayedDocument ());
        }
        else if (path.equals ("interfaceSelect"))
        {
            Network.displayData (request.getParameter ("interface"),
            super.getDisplayedDocument ());
        }
        else if (path.equals ("setinterfacedata"))
        {
            Network.setData (request, super.getDisplayedDocument
            ());
        }
        else if (path.equals ("brightness"))
        {
            Power.setBacklight (super.getDisplayedDocument ());
        }
        else if (path.equals ("settime"))
        {
            TimeDate.setDate (request);
        }
        else if (path.equals ("setrotation"))
        {
            response.setContentType ("text/html");
            // A missing or non-numeric rot parameter throws NumberFormatException before any
            // service lookup.
            int rotation = Integer.parseInt (request.getParameter ("rot"));

            IScreenRotate rot = (IScreenRotate) ServiceLocator.findImplementor
            (IScreenRotate.INTERFACE);

            // Without a rotation service only a note dialog appears.
            if (rot == null)
            {
                Dialog.note ("no IScreenRotate service found");
                return;
            }

            rot.setRotation (rotation);
        }
        // cycle through all pages
        else if (path.equals ("time.xhtml"))
        {
            doc = this.getRelativeDocument (path);
            TimeDate.updateInfo (doc);
        }
        else if (path.equals ("power.xhtml"))
        {
            doc = this.getRelativeDocument (path);
            Power.updateInfo (doc);
        }
        else if (path.equals ("network.xhtml"))
        {
            doc = this.getRelativeDocument (path);
            Network.updateInfo (doc);
        }
        else if (path.equals ("system.xhtml"))
        {
            doc = this.getRelativeDocument (path);
            SystemInfo.updateInfo (doc);
        }
        else if (path.equals ("storage.xhtml"))
        {
            doc = this.getRelativeDocument (path);
            Storage.updateInfo (doc);
        }
        else
            super.doGet (request, response);

        // Only the page branches set doc; action branches, including rotation, write nothing here.
        if (doc != null)
            response.getWriter ().print (doc);
    }
}
