/*
 * Lists the virtual keyboard services that ServiceLocator finds and lets the user switch between
 * them through links on a generated XHTML page. doGet picks an action from the path info, and
 * every handled path ends in display. display rediscovers the services, refills the shared
 * keyboards table and writes the page. The changekeyboard action looks its keyboard up in that
 * table, so it only finds keyboards listed by an earlier display call.
 */
package org.tortator.controls.keyboard;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tortator.core.dom.DOMlet;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceLocator;
import org.tortator.services.IVirtualInput;
import org.tortator.servlet.XoeServlet;

public class Main extends XoeServlet
{
	
    /**
     * Maps keys of the form locale + "-" + language to IVirtualInput services. It is cleared and
     * refilled on every display call and shared by all requests to this servlet instance.
     */
    private Hashtable keyboards = new Hashtable();	// contains installed virtual keyboards.

    public void doGet (HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
    	String pathInfo = req.getPathInfo();
    	
    	if ("".equals(pathInfo))
    	{
    		//1) "": Display installed input services.
    		display(resp);
    	}
    	else if ("changekeyboard".equals(pathInfo))
    	{
    		// Collect locale and language keyboard.
    		String locale = req.getParameter("locale");
    		String language = req.getParameter("language");
    		// Builds the key the same way display does, so locale "de" and language "de" give
    		// "de-de". A missing parameter becomes the text "null" in the key, which then matches
    		// only a service that reported a null locale or language.
    		String key = locale + "-" + language;
    		IVirtualInput input = (IVirtualInput)keyboards.get(key);
    		
    		// Detach all  keyboards then Attach new keyboard.
    		if (input != null)
    		{
    			// Calls detach on every keyboard in the table, including the chosen one, before
    			// attaching it. The chosen keyboard is then the only one that attach is called on.
    			Enumeration e = keyboards.elements();
    			while(e.hasMoreElements())
    			{
    				IVirtualInput i = (IVirtualInput)e.nextElement();
	                i.detach();
    			}
    			
	            input.attach();
    		}
    		// Runs even when no keyboard matched the key, so the page is always redrawn. The
    		// [Attached] markers show the state after the switch.
    		display(resp);
    	}
    	else if ("refresh".equals(pathInfo))
    	{
    		//2) "refresh": Display installed input services but rediscover service.
            display(resp);
    	}
    }
    private void display(HttpServletResponse resp) throws IOException
    {
        // reset
        keyboards.clear();
        
        // page text.
        String text;
        
        // services
        IService[] services;

        //	Find all input services.
        services = ServiceLocator.findImplementors(IVirtualInput.INTERFACE);

        // Page header and the table's top row. Its DOCTYPE and the xoe-localize instruction are
        // passed on to DOMlet.create unchanged.
        text = "<?xml version=\"1.0\"?>\n" +
             "<!DOCTYPE html PUBLIC \"-//TVT//DTD XOEVIEW 1.0//EN\" \"http://www.tortator.org/DTD/xoe-view.dtd\">\n" +
             "<?xoe-localize \"primary.dtd\"?>\n" +
             "\n" +
             "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
             "  <body>\n" +
             "    <table xoe:style=\"window\" width=\"100%\" height=\"100%\">\n" +
             "      <tr>\n" +
             "        <td xoe:style=\"display\" colspan=\"2\" >\n" +
             "          <p><b>Keyboard Setup</b></p>\n" +
             "          <p>Choose virtual keyboard</p>\n" +
             "        </td>\n" +
             "      </tr>\n" +
             "      <tr height=\"100%\" >\n" +
             "        <td>\n";

        if (services.length > 0)
        {
        	// Following services are found.
            text = text + 
            "          <p><b>Following Virtual Keyboards are installed:</b></p>\n" +
            "          <ul>\n";
              
            for (int i=0;i<services.length;i++)
            {
                String locale = ((IVirtualInput)services[i]).getInputLocale();
                // If two services report the same locale and language, both are listed. However,
                // the later one replaces the earlier in keyboards, so both links attach the later
                // service.
                String language = ((IVirtualInput)services[i]).getInputLanguage();

                // collect virtual keyboard in hashtable
                keyboards.put(locale+"-"+language,services[i]);

                // list services with locale/language detail.
                text = text +
                "<li><a href=\"changekeyboard?locale=" + locale + "&language=" + language + "\" >Locale (" + locale + ") Language (" + language + ")</a>"; 
                
                // Reads the live attach state from the service, not from anything stored in this
                // servlet.
                if (((IVirtualInput)services[i]).isAttached())
                {
                	text = text + " [Attached]";
                }
                
                text = text + "</li>\n";
            }
            
            text = text + "          </ul>\n"; 
        }
        else
        {
        	// no services are found.
            text = text + "          <p><b>No Virtual Keyboards are installed</b></p>\n";
        }
    
        // The Refresh form sends a GET to the relative path "refresh". That re-enters doGet, and
        // display rediscovers the services.
        text = text + 
    	"        </td>\n" + 
    	"      </tr>\n" +
    	"      <tr>\n" +
    	"        <td align=\"right\" >\n" +
		"          <form method=\"GET\" action=\"refresh\" >\n" +
		"            <input type=\"submit\" value=\"Refresh\" />\n" +
		"          </form>\n" +
		"        </td>\n" +
		"      </tr>\n" +
		"    </table>\n" +
		"  </body>\n" +
		"</html>\n";

        // Return result page.
        resp.setContentType("text/html");

        // Build DOMlet from text
        DOMlet dlet = DOMlet.create(text.toCharArray(),"index.xhtml");
        
        // Generate XHTML
        resp.getWriter().print(dlet);
    }
}
