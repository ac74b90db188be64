/*
 * Writes an exception parameter as a Fault element with the literal-XML encoding style and the
 * exception's toString text as content. The element is appended under the document's current
 * method element.
 */
package org.tortator.soap;

import org.w3c.dom.Element;
import org.tortator.core.util.DOMUtils;

public class ExceptionSoapParameter implements SoapParameter {

	private Exception paramObj;
	
	public void setParameter(Object obj) {
		paramObj = (Exception)obj;
	}

	public void generate(SoapDocument soapDocument) {
		Element e = soapDocument.createElementNS(null,"Fault");
		e.setAttribute(SoapConstants.ATTRIBUTE_PREFIX + ":" + SoapConstants.ENCODING_STYLE, SoapConstants.LITERAL_XML_ENCODING_STYLE_URL);
		// the exception goes in as text
		DOMUtils.setTextContent(e, paramObj.toString());
		soapDocument.getCurrentMethodElement().appendChild(e);
	}
}
