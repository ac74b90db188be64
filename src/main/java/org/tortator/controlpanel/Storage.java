/*
 * Rebuilds the rows of the element with id "table" from the IStorage service: one row per storage
 * device, holding its name and its size in megabytes. A missing service or a failed device listing
 * shows a dialog note and adds no rows.
 */
package org.tortator.controlpanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.tortator.core.device.IStorage;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.DOMUtils;
import org.tortator.display.dom.xhtml.Dialog;

class Storage
{
    static void updateInfo (Document doc)
    {
        int i;
        IStorage storage = (IStorage)
        	ServiceLocator.findImplementor (IStorage.class.getName ());
            
        if (storage == null)
        {
        	Dialog.note ("no storage implementation found");
            return;
        }

        Node table = doc.getElementById ("table");
        // Clearing first means a failed listing below leaves the table empty rather than stale.
        DOMUtils.removeChildNodes (table);
        String [] harddrives = null;

        try
        {
            harddrives = storage.getStorageDevices ();
        }
        catch (java.io.IOException IOE)
        {
        	Dialog.note ("error finding storage devices<br/>" + IOE);
            return;
        }

        for (i = 0; i < harddrives.length; i++)
        {
            Element tr = doc.createElement ("tr");
            Element td = doc.createElement ("td");
            DOMUtils.setTextContent (td, harddrives [i]);
            tr.appendChild (td);

            td = doc.createElement ("td");
            long size = 0;

            // If the size can't be read, the row is still added with an empty size cell, and a
            // separate dialog note is shown for each device that fails.
            try
            {
                size = storage.getSize (harddrives [i]);
                // Integer division rounds down: 1,500,000,000 bytes / 1024 / 1024 gives 1430Mb.
                DOMUtils.setTextContent (td, Long.toString (size / 1024 / 1024) + "Mb");
            }
            catch (java.io.IOException IOE)
            {
            	Dialog.note ("error reading size of storage device<br/>" + IOE);
            }

            tr.appendChild (td);
            table.appendChild (tr);
        }
    }
}
