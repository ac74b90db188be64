package org.tortator.soap.server;

import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.util.XMLWriter;

public class SimpleSoapServer implements ISimpleSoapServer
{
private SimpleSoapServerListener listener;
private java.util.Hashtable serviceTable;

private boolean standAloneMode = false;

//return true if STAND ALONE MODE else false
public boolean getStandAloneMode()
{
  return standAloneMode;
}

//returns the path of the stand alone config-sync.xml file
public String getStandAloneConfigFile()
{
  String xoe_bootstrap = java.lang.System.getProperty("xoe.bootstrap");
  java.lang.System.err.println("SimpleSoapServer.getStandAloneConfigFile (): xoe.bootstrap = ["+xoe_bootstrap+"]");
  String syncBootstrap = "bootstrap-sync.xml";
  String config = "config-sync.xml";
  int index = xoe_bootstrap.indexOf(syncBootstrap);
  String path = xoe_bootstrap.substring(0,index);
  java.lang.System.err.println("SimpleSoapServer.getStandAloneConfigFile (): path = ["+path+"]");
  return path+config;
}

//return port num from the stand alone config file, 6666 if none is set
public int getStandAlonePortNum() throws NumberFormatException
{
  String file = getStandAloneConfigFile();
  Document doc = DOMlet.create("file://"+file);
  Node rootElement = doc.getDocumentElement();
  java.lang.System.err.println("XoeSyncIOManager.init (): config element ["+XMLWriter.getXML(rootElement)+"]");

  for (Node childNode = rootElement.getFirstChild(); childNode != null; childNode = childNode.getNextSibling()) 
  {
    if(childNode.getNodeName().equals("port"))
    {
      String portNum = org.tortator.core.util.DOMUtils.getTextContent(childNode);
      return (new java.lang.Integer(portNum)).intValue();
    }
  }//next childNode
  return 6666;
} //getStandAlonePortNum

//creates the Listener object (this extends a thread)
public synchronized void listen(int port)
	throws 	SimpleSoapServerException, IOException
{
  if(getStandAloneMode())
  {
    port = getStandAlonePortNum();
  }

  if(this.listener == null)
  {
    this.listener = new SimpleSoapServerListener(port);
    this.listener.start();
  }
  else
    throw new SimpleSoapServerException("Server not shut down!");
}


//stops the thread
public synchronized void shutdown()
	throws SimpleSoapServerException
{
  if(this.listener != null)
  {
    this.listener.stopMe();
    this.listener = null;
  }
  else
    throw new SimpleSoapServerException("Server already shut down!");
}


//is it listening on a socket?
public boolean isRunning()
{
  boolean isRunning = false;

  if(this.listener != null)
  {
    isRunning = true;
  }

  return isRunning;
}


public synchronized java.util.Hashtable getServiceTable()
{
  return this.serviceTable;
}


public synchronized void registerService(String key, Object object)
{
  java.lang.System.err.println("SimpleSoapServer.registerService ():  key = ["+key+"] value = ["+object+"]");

  if(this.serviceTable == null)
  {
    this.serviceTable = new java.util.Hashtable();
  }
  this.serviceTable.put(key,object);
}


//returns the service registered under key else throw exception
public synchronized Object lookupService(String key)
	throws SimpleSoapServerException
{
  Object value = null;

  if(this.serviceTable == null)
  {
    throw new SimpleSoapServerException("Hashtable is null");
  }

  value = this.serviceTable.get(key);

  if(value != null)
  {
    java.lang.System.err.println("SimpleSoapServer.lookupService ():  key = ["+key+"] value = ["+value+"]");
    return value;
  }

  throw new SimpleSoapServerException("Service for id:["+key+"] is null");
}//lookUpService

// method signature for IService interface
public void init(org.w3c.dom.Document config)
{
}


// method signature for IService interface
public String[] getFunctionalities()
{
  return new String[] {"simple-soap-server"};
}


// method signature for IService interface
public String[] getInterfaces(String functionality)
{
  String [] interfaces = new String[]{};

  if (functionality.equals("simple-soap-server"))
    interfaces = new String[]{ISimpleSoapServer.INTERFACE};
  return interfaces;
}


// method signature for IService interface
public String[] getFeatures(String functionality)
{
  String [] features = new String[]{};

  if (functionality.equals("simple-soap-server"))
    features = new String[]{"server", "simple-soap-server"};

  return features;
}


// method signature for IService interface
public String[] getInformation()
{
  return new String[] {};
}


/*
* Constructor -- starts a simple-soap-server stand alone version
*/
public SimpleSoapServer()
{
  String xoe_bootstrap = java.lang.System.getProperty("xoe.bootstrap");
  java.lang.System.err.println("SimpleSoapServer (): xoe.bootstrap = ["+xoe_bootstrap+"]");
  String syncBootstrap = "bootstrap-sync.xml";

  // checks to see if bootstrap-sync.xml is there and runs as a stand alone
  if(xoe_bootstrap.endsWith(syncBootstrap))
  {
    this.standAloneMode = true;
    java.lang.System.err.println("***********SimpleSoapServer (): STAND ALONE MODE IS TRUE!!!");
		try
		{
			this.listen(getStandAlonePortNum());
		}
		catch(SimpleSoapServerException ssse)
		{
			ssse.printStackTrace();
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
  }
}
}//class SimpleSoapServer
