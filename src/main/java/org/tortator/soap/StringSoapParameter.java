/*
 * Writes one string argument into a SOAP request. setParameter stores the value, and generate
 * appends an xsd:string-typed element with a generated name to the document's current method
 * element.
 */
package org.tortator.soap;

import org.w3c.dom.Element;
import org.tortator.core.util.DOMUtils;

public class StringSoapParameter implements SoapParameter{
	private static final String TYPE_STRING = "xsd:string";
	private String paramObj;
	
	
	public void setParameter(Object paramObj){
		// A non-String argument fails here with a ClassCastException.
		this.paramObj = (String)paramObj;
	}

	public void generate(SoapDocument doc){
		Element param = doc.createElementNS(null, doc.generateParamName());
		param.setAttribute("xsi:type", TYPE_STRING);
		// set the SOAP encoding style only if the method element does not already use it
		if (doc.getMethodElementEncodingStyle() != SoapConstants.STANDARD_ENCODING_STYLE_URL) {
			param.setAttribute("SOAP-ENV:encodingStyle", SoapConstants.STANDARD_ENCODING_STYLE_URL);
		}
		DOMUtils.setTextContent(param, paramObj);
		doc.getCurrentMethodElement().appendChild(param);
	}


}
