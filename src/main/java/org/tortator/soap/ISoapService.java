package org.tortator.soap;

import java.net.URL;
import java.util.Stack;
import java.util.Vector;

import org.tortator.core.dom.XNode;
import org.tortator.core.services.IService;

/**
 * Calls a method of a SOAP service; the answer is the Body of the reply.
 */
public interface ISoapService extends IService {
	String INTERFACE = ISoapService.class.getName();

	XNode call(String urn, String methodName, Stack params, URL endpointURL) throws SoapServiceException;

	XNode call(String urn, String methodName, Stack params, URL endpointURL, String encodingStyle)
		throws SoapServiceException;

	/**
	 * The attachments of the reply are added to receivedAttachments.
	 */
	XNode call(String urn, String methodName, Stack params, URL endpointURL, Vector receivedAttachments)
		throws SoapServiceException;
}
