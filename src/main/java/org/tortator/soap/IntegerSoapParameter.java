/*
 * Writes an Integer parameter as an xsd:int element named by the document's next parameter name,
 * such as param1, and appends it under the current method element.
 */
package org.tortator.soap;

import org.w3c.dom.Element;
import org.tortator.core.util.DOMUtils;

public class IntegerSoapParameter implements SoapParameter {

	private static final String TYPE_INT = "xsd:int";
	Integer paramObj;

	public void setParameter(Object obj) {
		paramObj = (Integer) obj;
	}

	public void generate(SoapDocument soapDocument) {
		Element e = soapDocument.createElementNS(null,soapDocument.generateParamName());
		e.setAttribute("xsi" + SoapConstants.COLON + SoapConstants.TYPE, TYPE_INT );
		// Any non-null method style, the literal one included, makes the element declare the
		// standard style.
		if(soapDocument.getMethodElementEncodingStyle() != null)
			e.setAttribute(SoapConstants.ATTRIBUTE_PREFIX + ":" + SoapConstants.ENCODING_STYLE,SoapConstants.STANDARD_ENCODING_STYLE_URL);
		
		DOMUtils.setTextContent(e, paramObj.intValue() + "");
		soapDocument.getCurrentMethodElement().appendChild(e);
	}
}
