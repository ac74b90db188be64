/*
 * Holds a ContentElement parameter but adds nothing to the SOAP document when generated.
 */
package org.tortator.soap;

import org.tortator.core.content.ContentElement;

public class ContentElementSoapParameter implements SoapParameter {

	ContentElement paramObj;

	public void setParameter(Object obj) {
		paramObj = (ContentElement)obj;
	}

	public void generate(SoapDocument soapDocument) {
		// nothing yet
	}
}
