/*
 * Exposes the inherited kaffe rtsp URL stream handler as a service: callers ask for its
 * functionalities, then for the interfaces and features of "protocolhandler", and newInstance
 * returns this same shared object.
 */
package org.tortator.protocol.rtsp;

import java.net.URLStreamHandler;

import org.w3c.dom.Document;
import org.tortator.core.protocol.IProtocolHandlerFactory;
import org.tortator.core.services.IService;

public class Handler extends kaffe.net.www.protocol.rtsp.Handler
	implements IProtocolHandlerFactory, IService {
	
	public void init(Document config) {
	}

	public String[] getFunctionalities() {
		return new String[] {
			"protocolhandler"
		};
	}
	public String[] getInterfaces(String functionality) {
		// A null functionality throws NullPointerException, and any other unknown name returns
		// null.
		if (functionality.equals("protocolhandler")) {
			return new String[] {IProtocolHandlerFactory.INTERFACE};
		}
		return null;
	}
	public String[] getFeatures(String functionality) {
		if (functionality.equals("protocolhandler")) {
			return new String[] {
				"protocol",
				"rtsp"
			};
		}
		return null;
	}
	public String[] getInformation() {
		return null;
	}
	
	public URLStreamHandler newInstance() {
		return this;
	}
}
