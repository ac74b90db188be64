/*
 * Writes a Long parameter as an xsd:long element named by the document's next parameter name and
 * appends it under the current method element.
 */
package org.tortator.soap;

import org.w3c.dom.Element;
import org.tortator.core.util.DOMUtils;

public class LongSoapParameter implements SoapParameter {

	private static final String TYPE_LONG = "xsd:long";
	Long paramObj;

	public void setParameter(Object obj) {
		paramObj = (Long) obj;
	}

	public void generate(SoapDocument soapDocument) {
		Element e = soapDocument.createElementNS(null, soapDocument.generateParamName());
		e.setAttribute("xsi" + SoapConstants.COLON + SoapConstants.TYPE, TYPE_LONG);
		// When the method style is not the standard URL constant, the element declares the
		// standard style itself.
		if (soapDocument.getMethodElementEncodingStyle() != SoapConstants.STANDARD_ENCODING_STYLE_URL) {
			e.setAttribute(SoapConstants.ATTRIBUTE_PREFIX + ":" + SoapConstants.ENCODING_STYLE,
							SoapConstants.STANDARD_ENCODING_STYLE_URL);
		}
		DOMUtils.setTextContent(e, paramObj.longValue()+"");
		soapDocument.getCurrentMethodElement().appendChild(e);
	}
}
