/*
 * Wraps an XElement argument in a return element. generate deep-copies it into the SOAP document
 * with importNode and appends it to the current method element.
 */
package org.tortator.soap;

import org.w3c.dom.Node;
import org.tortator.core.dom.XElement;

public class XElementSoapParameter implements SoapParameter{
	private XElement paramObj;


	public void setParameter(Object paramObj){
		this.paramObj = (XElement)paramObj;
	}

	public void generate(SoapDocument doc){
		Node returnEl = doc.createElementNS(null, "return");
		returnEl.appendChild( doc.importNode(paramObj, true) );
		doc.getCurrentMethodElement().appendChild(returnEl);
	}
}
