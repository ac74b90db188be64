/*
 * Sends SOAP calls and describes itself as a service. Each call overload builds a SoapMessage from
 * the URN, method name, parameter stack and endpoint, plus an encoding style or a vector for
 * received attachments, and returns what sendMessage yields. The descriptor methods report one
 * functionality, "soap", and return empty arrays for any other name.
 */
package org.tortator.soap;

import java.net.URL;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Document;
import org.tortator.core.dom.XNode;

public class SoapService  implements ISoapService {
	
	/**
	 * Synchronized on this instance, so concurrent calls through one SoapService are sent one at a
	 * time.
	 */
	public synchronized XNode call(String urn, String methodName, Stack params, URL endpointURL) throws SoapServiceException{
		SoapMessage msg = new SoapMessage(urn, methodName, params, endpointURL);
		return msg.sendMessage();
	}
	
	public synchronized XNode call(String urn, String methodName, Stack params, URL endpointURL, String encodingStyle) throws SoapServiceException{
		SoapMessage msg = new SoapMessage(urn, methodName, params, endpointURL, encodingStyle);
		return msg.sendMessage();
	}
	
	public synchronized XNode call(String urn, String methodName, Stack params, URL endpointURL, Vector receivedAttachments) throws SoapServiceException{
		SoapMessage msg = new SoapMessage(urn, methodName, params, endpointURL, receivedAttachments);
		return msg.sendMessage();
	}
	
	public void init(Document descriptor){}

	public String[] getFunctionalities(){
		String[] params = {"soap"};
		return params;
	}
	
	public String[] getInterfaces(String functionality){
		// A null name throws NullPointerException here. Any name other than "soap" gets an empty
		// array.
		if(functionality.equals("soap")){
			String[] params = {ISoapService.INTERFACE};
			return params;
		}else{
			String[] params = {};
			return params;
		}
	}
	
	public String[] getFeatures(String functionality){		
		if(functionality.equals("soap")){
			String[] params = {"protocol", "soap"};
			return params;
		}else{
			String[] params = {};
			return params;
		}
	}
	
	public String[] getInformation(){
		String[] params = {};
		return params;
	}

}
