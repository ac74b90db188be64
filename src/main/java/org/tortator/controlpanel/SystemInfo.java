/*
 * Fills the memory element with total RAM from the ISystem service and fills the OS name, version
 * and architecture elements from JVM system properties.
 */
package org.tortator.controlpanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.tortator.core.device.ISystem;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.display.dom.xhtml.Dialog;

class SystemInfo
{
    static void updateInfo (Document doc)
    {
        ISystem system = (ISystem)
        	ServiceLocator.findImplementor (ISystem.class.getName ());

        // A missing service or a read failure only affects the memory field; the three OS fields
        // below are filled in every case.
        if (system != null)
        {
            Element memory = doc.getElementById ("memory");

            try
            {
                long mem = system.getTotalRAM ();
                // The value is printed as returned, with " M." added; no unit conversion is done
                // here.
                DOMUtils.setTextContent (memory, Long.toString (mem) + " M.");
            }
            catch (java.io.IOException IOE)
            {
                Logger.log (SystemInfo.class, IOE);
                Dialog.note ("error reading RAM information<br/>" + IOE);
            }
        }
        else
        {
        	Dialog.note ("no ISystem implementation found<br/>unable to display RAM information");
        }

        // These values describe the OS the JVM runs on and do not use the ISystem service.
        DOMUtils.setTextContent (doc.getElementById ("osname"),
                             System.getProperty ("os.name"));
        DOMUtils.setTextContent (doc.getElementById ("osversion"),
                             System.getProperty ("os.version"));
        DOMUtils.setTextContent (doc.getElementById ("arch"),
                             System.getProperty ("os.arch"));
    }
}
