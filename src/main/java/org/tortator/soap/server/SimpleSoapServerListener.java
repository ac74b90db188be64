/*
 * Serves SOAP calls over a server socket in its own thread, one connection at a time. The first
 * element in the Body names the method, and its namespace URI selects a service from the
 * ISimpleSoapServer implementor found by ServiceLocator. Typed child elements become arguments,
 * the method is called by reflection, and the result or error text is sent back as a SOAP reply.
 * stopMe clears the loop flag and closes the socket to end run.
 */
package org.tortator.soap.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.w3c.dom.NodeList;
import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XElement;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;
import org.tortator.mime.BodyPart;
import org.tortator.mime.Entity;
import org.tortator.soap.SoapConstants;
import org.tortator.soap.SoapDocument;
import org.tortator.soap.SoapMessage;
import org.tortator.soap.SoapParameterFactory;

public class SimpleSoapServerListener extends Thread
{
ServerSocket serverSocket;
Socket incomingSocket;
boolean listen = true;

//overridden run() - listens for requests and answers them one at a time
public void run()
{
  try
  {
    while(this.listen)
    {
      // Blocks until a client connects; the timeout of 0 set in the constructor means accept never
      // times out.
      this.incomingSocket = this.serverSocket.accept();

      InputStream in = this.incomingSocket.getInputStream ();
      OutputStream out = this.incomingSocket.getOutputStream ();

      // The whole request is read and executed before the next accept, so a slow service call
      // holds up every other client.
      byte[] respBytes = executeSoapCommand(new SoapMessage(in));
      // A null result means no reply is written, so the client only sees the connection close.
      if (respBytes != null) out.write(respBytes);
      in.close ();
      out.close ();
    }
    this.serverSocket.close();
  }
  catch (InterruptedIOException iioe)
  {
    try
    {
      this.serverSocket.close();
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
  }
  catch (IOException ioe)
  {
    // Closing the socket in stopMe makes a pending accept throw an IOException, which ends the
    // thread here.
    ioe.printStackTrace();
  }
  finally
  {
    java.lang.System.err.println("SimpleSoapServerListener.run() finally called.");
  }	  
}


//Stops thread - called from shutdown
public void stopMe()
{
  this.listen = false;
  // Interrupting does not wake a thread blocked in accept; the close below does.
  this.interrupt();
  try
  {
    this.serverSocket.close();
  }
  catch (IOException ioe)
  {
    ioe.printStackTrace();
  }
}


//generate the serverSoapResponse 
private byte[] generateServerResponse(Object returnValue, String ns, String methodName)
{
  SoapDocument clientSoapResponse = new SoapDocument();

  // The reply element is the request name plus Response, e.g. getTime becomes getTimeResponse, in
  // the request's namespace under prefix ns1.
  clientSoapResponse.addMethodElement(ns, methodName + "Response", SoapConstants.LITERAL_XML_ENCODING_STYLE_URL, "ns1"); 
  // Whatever returnValue holds, whether a result, an exception or error text, is written as the
  // reply's single parameter.
  SoapParameterFactory.getInstance().createSoapParameter(returnValue).generate(clientSoapResponse);
  String sMessage = clientSoapResponse.toString();

  java.lang.System.err.println("SimpleSoapServerListener.generateServerResponse ("+")["+sMessage+"]");

  return sMessage.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
}//generateServerResponse



//encapsulates the execution of SOAP command
private byte[] executeSoapCommand(SoapMessage message)
{
  // A request that is no SOAP message, or names no method, is left unanswered
  if (message.getMultipart() == null) return null;
  DOMlet dom = message.getMultipart().toDOMlet();
  XPathContext nsMapping = new XPathContext();
  nsMapping.definePrefix(SoapConstants.ATTRIBUTE_PREFIX, SoapConstants.ENVELOPE_NS);
  java.lang.System.err.println("SimpleSoapServerListener.executeSoapCommand () ATTRIBUTE_PREFIX = [SOAP-ENV]");
  java.lang.System.err.println("SimpleSoapServerListener.executeSoapCommand () ENVELOPE_NS = [http://schemas.xmlsoap.org/soap/envelope/]");
  
  // SOAP-ENV is bound to the envelope namespace just above, so this path matches by namespace URI;
  // a null result means the Body holds no element.
  XElement rootElement = (XElement)XPath.findFirstNode(nsMapping, dom, "SOAP-ENV:Envelope/SOAP-ENV:Body/*");
  if (rootElement == null) return null;

  // getNodeName gives the qualified name, so any prefix on the call element stays part of
  // methodName and the reply name.
  String methodName = rootElement.getNodeName();
  String ns = rootElement.getNamespaceURI(); 

  // Arguments are pushed in document order, and invokeIt reads them by index from the bottom
  // rather than by popping.
  java.util.Stack params = new java.util.Stack();
  NodeList list = rootElement.getChildNodes();

  for (int ii=0; ii<list.getLength(); ii++)
  {
    if (!(list.item(ii) instanceof XElement)) continue; // text between the parameters
    XElement childNode =  (XElement)list.item(ii);
    String xsiPrefix = DOMUtils.lookupNSForPrefix(childNode, "xsi", null);
    // Types are matched as literal text, so a type such as xs:string or xsd:boolean adds no
    // argument.
    String attributeType = childNode.getAttributeNS(xsiPrefix, "type");

    if (attributeType.equals("xsd:string"))
    {
      params.push(DOMUtils.getTextContent(childNode));
    }
    else if (attributeType.equals("xsd:int"))
    {
      params.push(Integer.valueOf(DOMUtils.getTextContent(childNode).trim()));
    }
    else if (attributeType.equals("xsv:Vector"))
    {
      NodeList vectorItems = childNode.getChildNodes();
      java.util.Vector tempVec = new java.util.Vector();

      for (int jj=0; jj<vectorItems.getLength(); jj++)
      {
        if (!(vectorItems.item(jj) instanceof XElement)) continue;
        XElement item = (XElement)vectorItems.item(jj);
        String itemtype = item.getAttributeNS(xsiPrefix, "type");
	String ID = null;
        // An item without a type must carry an href naming a MIME attachment.
        if (itemtype == null)
        { 
	  ID = item.getAttributeNS(null, "href");	
	  if(ID == null)
	   {
	     return generateServerResponse(new SimpleSoapServerException("Vector contains uknown element: "+org.tortator.core.util.XMLWriter.getXML(item)).toString(), ns, methodName); 
	   }
        }

	if(itemtype != null)
        { 
          if (itemtype.equals("xsd:string"))
          {
            tempVec.addElement(DOMUtils.getTextContent(item));
          }
          else
          {
            return generateServerResponse(new java.lang.Exception("Vector contains uknown element: "+itemtype), ns, methodName); 
          }
	}
	else  // vector contains mime attachment
	{

		Vector attachments = message.getMimeAttachments();
		int size = attachments.size();

		for(int kk=0; kk<size; kk++)
		{
		  String ContentID = ((BodyPart)attachments.elementAt(kk)).getHeader("Content-ID");
		}
		
	// The href value serves as the attachment ID, and the attachment's body becomes the vector
	// element.
	Entity attachment = message.getMimeAttachmentByID(ID);

	if(attachment != null)
	{
	  tempVec.addElement(attachment.getBody());
	}
	else
	{
          return generateServerResponse(new java.lang.Exception("Vector contains uknown element: "+org.tortator.core.util.XMLWriter.getXML(item)), ns, methodName); 
	}
	}
      }//for

      params.push(tempVec);
    }
  }//for

  // Services come from whichever ISimpleSoapServer implementor the locator returns, not from this
  // listener.
  ISimpleSoapServer server = (ISimpleSoapServer)ServiceLocator.findImplementor(ISimpleSoapServer.INTERFACE);
  Object service = null;
  try
  {
    service = server.lookupService(ns);
  }
  catch (SimpleSoapServerException ssse)
  {
    ssse.printStackTrace();
    // A missing service reaches the client as error text inside the normal reply element.
    return generateServerResponse(ssse.toString(), ns, methodName); 
  }
  try
  {
    java.lang.System.err.println("SimpleSoapServerListener.executeSoapCommand () calling invokeIt ()");
    Object returnValue = invokeIt(service, methodName, params);
    return generateServerResponse(returnValue, ns, methodName);
  }
  catch (ClassNotFoundException cnfe)
  {
    cnfe.printStackTrace();
  }
  catch (IllegalAccessException iae)
  {
    iae.printStackTrace();
  }
  catch (java.lang.reflect.InvocationTargetException ite)
  {
    ite.printStackTrace();
    // The exception thrown by the service method itself is unwrapped, and its text is returned to
    // the client.
    return generateServerResponse(new java.lang.Exception(ite.getTargetException().toString()), ns, methodName);
  }
  catch (InstantiationException ie)
  {
    ie.printStackTrace();
  }
  catch (java.lang.NoSuchMethodException nsme)
  {
    nsme.printStackTrace();
    return generateServerResponse(new java.lang.Exception(nsme.toString()), ns, methodName);
  }

  // The other reflection failures are only logged and leave the request without a reply.
  return null;
}//executeSoapCommand



private Object invokeIt(Object service, String methodName, java.util.Stack params)
	throws ClassNotFoundException, IllegalAccessException,java.lang.reflect.InvocationTargetException, InstantiationException, NoSuchMethodException
{
  Class classObj = service.getClass();

  //Now I know how long array I need 
  Class [] parameterTypes = new Class[params.size()];
  for (int i=0; i<params.size(); i++)
  {
    // Parameter types are the arguments' runtime classes, e.g. ["abc", 5] gives String and
    // Integer; getMethod needs an exact public match, so a method taking int is not found.
    parameterTypes[i] = params.elementAt(i).getClass();
  }
  java.lang.reflect.Method method = classObj.getMethod(methodName, parameterTypes);
  // Public methods declared by Object, such as wait or getClass, are refused so that clients
  // cannot call them.
  if (method.getDeclaringClass() == java.lang.Object.class)
  {
    throw new NoSuchMethodException(methodName);
  }
  return method.invoke(service, params.toArray());
}


//Constructor
//port = the port number to listen on
public SimpleSoapServerListener(int port)
	throws IOException
{
  this.serverSocket = new ServerSocket(port);
  this.serverSocket.setSoTimeout (0);
  java.lang.System.err.println("SimpleSoapServerListener: ServerSocket created at port ["+port+"]");
}
}//class SimpleSoapServerListener
