/*
 * Sets the system clock from submitted form fields and fills a form with the time from a Calendar.
 * setDate changes the JVM default time zone before it builds its calendar, so the submitted hour
 * and date are read in that zone, and then hands the result to ISystem as epoch milliseconds. The
 * updateInfo overloads fill the timezone drop-down once and write hours, minutes, seconds, day,
 * month and year into value attributes. Months are 1-based in the form and 0-based in Calendar,
 * and each direction converts them.
 */
package org.tortator.controlpanel;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.tortator.core.device.ISystem;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.DOMUtils;
import org.tortator.display.dom.xhtml.Dialog;

class TimeDate
{
    static void setDate (HttpServletRequest request)
    {
        System.err.println ("setting date");

        ISystem system = (ISystem)
        	ServiceLocator.findImplementor (ISystem.class.getName ());

        if (system == null)
        {
            Dialog.note ("No ISystem service found<br>Unable to set time");
            return;
        }

        // This changes the default zone for the whole JVM, and it must come before
        // Calendar.getInstance so that the new calendar uses it; TimeZone.getTimeZone returns GMT
        // for an ID it does not know.
        TimeZone.setDefault (TimeZone.getTimeZone (request.getParameter ("timezone")));

        // The calendar starts at the current instant, so fields not set below, such as
        // milliseconds, keep their current values.
        Calendar calendar = Calendar.getInstance ();
        calendar.set (Calendar.HOUR_OF_DAY, Integer.parseInt (request.getParameter ("hours")));
        calendar.set (Calendar.MINUTE, Integer.parseInt (request.getParameter ("minutes")));
        calendar.set (Calendar.SECOND, Integer.parseInt (request.getParameter ("seconds")));
        calendar.set (Calendar.DAY_OF_MONTH, Integer.parseInt (request.getParameter ("day")));
        // For example, form month "3" becomes 2, which is Calendar.MARCH.
        calendar.set (Calendar.MONTH, Integer.parseInt (request.getParameter ("month")) - 1);
        calendar.set (Calendar.YEAR, Integer.parseInt (request.getParameter ("year")));

        try
        {
            system.setTimeMillis (calendar.getTime ().getTime ());
        }
        catch (java.io.IOException IOE)
        {
            // The failure is shown in a dialog only and is not logged.
            Dialog.note ("Error setting system time");
        }
    }


    /**
     * Shows the current time in the given zone without changing the JVM default.
     */
    static void displayTimezone (String timezone, Document doc)
    {
        TimeDate.updateInfo (doc, new GregorianCalendar (TimeZone.getTimeZone (timezone)));
    }


    static void updateInfo (Document doc)
    {
        // Uses the default zone, so after setDate it shows the time in the zone that was just
        // chosen.
        TimeDate.updateInfo (doc, Calendar.getInstance ());
    }


    static void updateInfo (Document doc, Calendar calendar)
    {
        // populate timezone list
        Node list = doc.getElementById ("timezone");
        String [] timezones = TimeZone.getAvailableIDs ();
        int tzIt;
        String defTz = calendar.getTimeZone ().getID ();

        // The options are added only when the list is empty, so the selected option is marked only
        // on that first fill and later calls with another zone leave the selection unchanged.
        if (list.getChildNodes ().getLength () == 0)
        {
            for (tzIt = 0; tzIt < timezones.length; tzIt++)
            {
                Element tz = doc.createElement ("option");
                tz.setAttribute ("value", timezones [tzIt]);
                DOMUtils.setTextContent (tz, timezones [tzIt]);
                list.appendChild (tz);

                // The match is an exact comparison of zone IDs, so at most one option gets
                // selected.
                if (defTz.equals (timezones [tzIt]))
                    tz.setAttribute ("selected", "selected");
            }
        }

        Element time;
        time = doc.getElementById ("hours");
        time.setAttribute ("value", Integer.toString (calendar.get (Calendar.HOUR_OF_DAY)));
        time = doc.getElementById ("minutes");
        time.setAttribute ("value", Integer.toString (calendar.get (Calendar.MINUTE)));
        time = doc.getElementById ("seconds");
        time.setAttribute ("value", Integer.toString (calendar.get (Calendar.SECOND)));

        time = doc.getElementById ("day");
        time.setAttribute ("value", Integer.toString (calendar.get (Calendar.DAY_OF_MONTH)));
        time = doc.getElementById ("month");
        // Adds one to go from Calendar's 0-based month to the form's 1-based month.
        time.setAttribute ("value", Integer.toString (calendar.get (Calendar.MONTH) + 1));
        time = doc.getElementById ("year");
        time.setAttribute ("value", Integer.toString (calendar.get (Calendar.YEAR)));
    }
}
