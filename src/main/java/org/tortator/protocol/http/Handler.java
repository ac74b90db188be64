package org.tortator.protocol.http;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.w3c.dom.Document;
import org.tortator.core.content.DocumentCache;
import org.tortator.core.dom.XDocument;
import org.tortator.core.protocol.IProtocolHandlerFactory;
import org.tortator.core.services.IService;
import org.tortator.core.xpath.XPath;

public class Handler  extends kaffe.net.www.protocol.http.Handler
  implements IProtocolHandlerFactory, IService
{
  private static final String PROXY_LOCATION = "xoe:user/xoe:proxy";
  
  /* Configures the service. Does nothing. */
  public void init(Document conf) {}

  /** 
   * This method is called to find out what functionalities you support
   * @return an list of functionalities the Service Implements */
  public String[] getFunctionalities() 
  {
    String[] functionalities = new String[1];
    functionalities[0] = "protocolhandler";
    return functionalities;
  }

  /** 
   * In order to find out what INTERFACE implements a functionality, 
   * interface info is retrieved by passing the giving functionality
   * @return a list of interfaces implementing the functionality 
   *         or null when the functionality is not implemented */
  public String[] getInterfaces(String functionality) 
  {
    String[] interfaces = null;
    if(functionality.equals("protocolhandler"))
    {
      interfaces = new String[1];
      interfaces[0] = IProtocolHandlerFactory.INTERFACE;
    }
    return interfaces;
  }

  /** 
   * This method is called to find out what \"features\" are supported 
   * for a given functionality.
   * @return the feature name <-> value pairs */
  public String[] getFeatures(String functionality)
  {
    String[] features = null;
    if(functionality.equals("protocolhandler"))
    {
      features = new String[2];
      features[0] = "protocol";
      features[1] = "http";
    }
    return features;
  }

  /** 
   * This method is called to find out what kind of information this service 
   * can provide for all or the functionalities. This info is in the form
   * of a list of feature <-> value pairs assigning a value of a certain type
   * to a feature name for one ore more of the functionalities this service 
   * supports.
   * @return null, no information available */
  public String[] getInformation()
  {
    return null;
  }

  /** 
   * Returns this handler.
   * Obtains the proxy information from the user configuration.
   * @return this handler */
  public URLStreamHandler newInstance()
  {
    // Sets the proxy information
    XDocument userFile = DocumentCache.fetchDocument("stash:/data/settings/user.xml");
         
    if (userFile != null) 
    {
      String proxy = XPath.findString(userFile, PROXY_LOCATION);
      if ((proxy != null) && (proxy.length() > 0))
      {
        int port = -1;
        
        int index = proxy.indexOf(':');
        if (index > -1)
        {
          port = Integer.parseInt(proxy.substring(index+1));
          proxy = proxy.substring(0, index);
        }
        
        HttpURLConnection.setProxy(proxy, port);
      }
    }
    
    return this;
  }
  
  /**
   * Handler method for opening HTTP connections.
   */
  protected URLConnection openConnection(URL u)
  {
    return new HttpURLConnection(u);
  }
}
