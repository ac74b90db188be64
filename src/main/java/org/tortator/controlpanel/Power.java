/*
 * Shows battery state from the IPower service found by ServiceLocator, and passes a brightness
 * value to it; a missing service gives a dialog note.
 */
package org.tortator.controlpanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.tortator.core.device.IPower;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.DOMUtils;
import org.tortator.display.dom.xhtml.Dialog;

class Power
{
    static void updateInfo (Document doc)
    {
        IPower power = (IPower)
        	ServiceLocator.findImplementor (IPower.class.getName ());

        if (power == null)
        {
            Dialog.note ("no IPower service found");
            return;
        }

        Element batteryStatus = doc.getElementById ("batterystatus");

        // The text depends only on whether external power is present, not on the charge level.
        if (power.hasExternalPower ())
            DOMUtils.setTextContent (batteryStatus, "charging");
        else
            DOMUtils.setTextContent (batteryStatus, "discharging");

        Element batteryRemaining = doc.getElementById ("batteryremaining");
        long remaining = power.getBatteryTimeRemaining ();

        // A value of -1 is shown as "---"; any other value is printed as a plain number with no
        // unit.
        if (remaining == -1)
        {
            DOMUtils.setTextContent (batteryRemaining, "---");
        }
        else
        {
            DOMUtils.setTextContent (batteryRemaining, Long.toString (remaining));
        }
    }


    static void setBacklight (Document doc)
    {
        IPower power = (IPower)
        	ServiceLocator.findImplementor (IPower.class.getName ());

        if (power == null)
        {
            Dialog.note ("no IPower service found");
            return;
        }

        Element brightness = doc.getElementById ("brightness");
        // The value comes from the document, not from a request, so the brightness element must
        // already hold the new value; text that isn't an integer makes parseInt throw
        // NumberFormatException.
        String bright = brightness.getAttribute ("value");

        power.setBacklight (Integer.parseInt (bright));
    }
}
