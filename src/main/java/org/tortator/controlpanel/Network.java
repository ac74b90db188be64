/*
 * Shows and changes network settings through the INetwork service that ServiceLocator finds, using
 * the ids of an XHTML form document. updateInfo rebuilds the interface drop-down and shows the
 * first interface. setData takes the values from a submitted request, applies the interface
 * settings and then the nameservers, and redisplays the submitted interface. displayData copies
 * what the service reports into the form fields. Each method looks the service up again on every
 * call, and if none is found it shows a dialog note and stops.
 */
package org.tortator.controlpanel;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.tortator.core.device.INetwork;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.display.dom.xhtml.Dialog;

class Network
{
    /**
     * Reads the nameservers, the settings for interfaceName, the hostname and the domain name, and
     * writes them into the value attributes of elements with fixed ids; the document is expected
     * to contain all eight ids.
     */
    static void displayData (String interfaceName, Document doc)
    {
        INetwork network = (INetwork)
        	ServiceLocator.findImplementor (INetwork.class.getName ());

        if (network == null)
        {
            Dialog.note ("no networking services found");
            return;
        }
    
        Element address = doc.getElementById ("ip");
        Element netmask = doc.getElementById ("netmask");
        Element gateway = doc.getElementById ("gateway");
        Element dhcp = doc.getElementById ("dhcp");
        Element DNS1 = doc.getElementById ("DNS1");
        Element DNS2 = doc.getElementById ("DNS2");
        Element hostname = doc.getElementById ("hostname");
        Element domainname = doc.getElementById ("domainname");

        try
        {
            String [] nameservers = network.getNameservers ();
            INetwork.NetworkInterface iface = network.getSettings (interfaceName);

            address.setAttribute ("value", iface.address);
            netmask.setAttribute ("value", iface.netmask);
            gateway.setAttribute ("value", iface.gateway);
            domainname.setAttribute ("value", network.getDomainname ());
            hostname.setAttribute ("value", network.getHostname ());

            // Only the first two nameservers are shown and any more are ignored; with one
            // nameserver, DNS1 is filled and DNS2 keeps whatever value it already had.
            if (nameservers.length > 0)
            {
                DNS1.setAttribute ("value", nameservers [0]);
                if (nameservers.length > 1)
                {
                    DNS2.setAttribute ("value", nameservers [1]);
                }
            }

            // With DHCP on, the address, netmask and gateway fields are disabled so they can't be
            // edited; the else branch removes that again, so a document last drawn in DHCP mode
            // becomes editable.
            if (iface.dhcp)
            {
            	dhcp.setAttribute ("checked", "checked");
                address.setAttribute ("disabled", "disabled");
                netmask.setAttribute ("disabled", "disabled");
                gateway.setAttribute ("disabled", "disabled");
            }
            else
            {
            	if (dhcp.getAttribute ("checked") != null)
                    dhcp.removeAttribute ("checked");
                address.removeAttribute ("disabled");
                netmask.removeAttribute ("disabled");
                gateway.removeAttribute ("disabled");
            }
        }

        catch (IOException IOE)
        {
            // Any fields set before the failure keep their new values.
            Logger.log (Network.class, IOE);
            Dialog.note ("error retrieving network information");
        }
    }


    /**
     * Clears the interfaceList element and adds one option per interface name, with the name as
     * both value and text, then shows the first interface's data; with no interfaces the list
     * stays empty and the fields are left untouched.
     */
    static void updateInfo (Document doc)
    {
        INetwork network = (INetwork)
        	ServiceLocator.findImplementor (INetwork.class.getName ());

        if (network == null)
        {
            Dialog.note ("no networking services found");
            return;
        }

        try
        {
            String [] interfaces = network.getNetworkInterfaces ();
            Node list = doc.getElementById ("interfaceList");
            // Clearing first keeps repeated calls from piling up duplicate options.
            DOMUtils.removeChildNodes (list);

            if (interfaces.length > 0)
            {
                Network.displayData (interfaces [0], doc);
            }

            for (int iIt = 0; iIt < interfaces.length; iIt++)
            {
                Element iface = doc.createElement ("option");

                iface.setAttribute ("value", interfaces [iIt]);
                iface.appendChild (doc.createTextNode (interfaces [iIt]));
                list.appendChild (iface);
            }
        }

        catch (IOException IOE)
        {
            // A failure here is only logged, with no dialog, and the list keeps whatever options
            // were added before it.
            Logger.log (Network.class, IOE);
        }
    }


    static void setData (HttpServletRequest request, Document doc)
    {
        INetwork network = (INetwork)
        	ServiceLocator.findImplementor (INetwork.class.getName ());

        if (network == null)
        {
            Dialog.note ("no networking services found");
            return;
        }

        INetwork.NetworkInterface iface = new INetwork.NetworkInterface ();

        // Only the presence of the parameter counts, whatever its value; an unchecked box sends
        // nothing, so this line never sets dhcp to false.
        if (request.getParameter ("dhcp") != null)
            iface.dhcp = true;

        iface.name = request.getParameter ("interface");
        iface.address = request.getParameter ("ip");
        iface.netmask = request.getParameter ("netmask");
        iface.gateway = request.getParameter ("gateway");

        // try and set network data
        try
        {
            // A failure here does not stop the nameserver step; the two updates are attempted
            // independently.
            network.applySettings (iface);
        }
        catch (IOException IOE)
        {
            Logger.log (Network.class, IOE);
            Dialog.note ("error setting network up network interface: " + IOE);
        }

        // An empty string means the field was left blank; with both blank, an empty array is sent,
        // and with only DNS2 filled its value moves into the first slot, e.g. ("", X) becomes [X].
        String [] nameservers = new String [0];
        String DNS1 = request.getParameter ("DNS1");
        String DNS2 = request.getParameter ("DNS2");

        if (!DNS1.equals (""))
        {
            if (DNS2.equals (""))
            {
                nameservers = new String [1];
                nameservers [0] = DNS1;
            }
            else
            {
                nameservers = new String [2];
                nameservers [0] = DNS1;
                nameservers [1] = DNS2;
            }
        }
        else if (!DNS2.equals (""))
        {
            nameservers = new String [1];
            nameservers [0] = DNS2;
        }

        try
        {
            network.setNameservers (nameservers);
        }
        catch (IOException IOE)
        {
            Logger.log (Network.class, IOE);
            Dialog.note ("error setting nameservers: " + IOE);
        }

        // The form is redrawn from what the service now reports, not from the submitted values.
        Network.displayData (iface.name, doc);
    }
}
