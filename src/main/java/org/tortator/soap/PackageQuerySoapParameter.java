/*
 * Serializes a PackageQuery parameter as one SOAP-encoded struct element named by the document's
 * next parameter name. Its keyword and feature vectors become Apache SOAP Vector elements holding
 * one xsd:string item per entry. Its six string fields become xsd:string children in a fixed
 * order: interface, functionality, pkgName, ver, minVer, maxVer. Any null vector or string is
 * marked xsi:null="true" and gets no content. The finished struct is appended under the current
 * method element last, so addMethodElement must already have run on the same document.
 */
package org.tortator.soap;

import java.util.Vector;

import org.tortator.core.dom.XElement;
import org.tortator.core.packages.PackageQuery;
import org.tortator.core.util.DOMUtils;

public class PackageQuerySoapParameter implements SoapParameter {

	private static final String TYPE_PACKAGE_QUERY = "nsx:PackageQuery-object";
	/**
	 * Set by setParameter; if it is null, generate throws NullPointerException at the first getter
	 * call.
	 */
	PackageQuery paramObj;

	public void setParameter(Object obj) {

		paramObj = (PackageQuery)obj;
		
	}

	public void generate(SoapDocument soapDocument) {
		
		XElement rootElt = (XElement) soapDocument.createElementNS(null, soapDocument.generateParamName());
		rootElt.setAttribute("xsi" + SoapConstants.COLON + SoapConstants.TYPE, TYPE_PACKAGE_QUERY);
		// Binds the nsx prefix used in the type to the method ID plus "-pq"; for example, method
		// ID "urn:pkg" gives "urn:pkg-pq".
		rootElt.setAttribute(SoapConstants.XMLNS + SoapConstants.COLON + "nsx", soapDocument.getMethodID() + "-pq");
		rootElt.setAttribute(SoapConstants.ATTRIBUTE_PREFIX + SoapConstants.COLON + SoapConstants.ENCODING_STYLE, SoapConstants.STANDARD_ENCODING_STYLE_URL);
		XElement element = (XElement) soapDocument.createElementNS(null, "keywords");
		element.setAttribute("xsi" + SoapConstants.COLON + SoapConstants.TYPE, "nsy:Vector");
		element.setAttribute(SoapConstants.XMLNS + SoapConstants.COLON + "nsy", "http://xml.apache.org/xml-soap");
		Vector v = paramObj.getKeywords();
		
		// An empty vector yields an element with no items and no null marker; only a null vector
		// yields xsi:null.
		if(v!=null){
			System.err.println("SoapMessage.addParameterElement(): keyword vector size="+v.size());
			for(int i=0; i<v.size(); i++){
				// Each entry is cast to String, so a non-String entry throws ClassCastException
				// and stops generation before anything is attached.
				String kw = (String) v.elementAt(i);
				XElement kwElt = (XElement) soapDocument.createElementNS(null, "item");
				kwElt.setAttribute("xsi" + SoapConstants.COLON + SoapConstants.TYPE, "xsd:string");
				DOMUtils.setTextContent(kwElt, kw);
				element.appendChild(kwElt);
			}
		}else{
			element.setAttribute("xsi" + SoapConstants.COLON + "null", "true");
		}
		rootElt.appendChild(element); 
		
		element = (XElement) soapDocument.createElementNS(null, "features");
		// The features vector gets its own prefix, nsz, bound to the same Apache SOAP namespace as
		// nsy above.
		element.setAttribute("xsi" + SoapConstants.COLON + SoapConstants.TYPE, "nsz:Vector");
		element.setAttribute(SoapConstants.XMLNS + SoapConstants.COLON + "nsz", "http://xml.apache.org/xml-soap");
		
		v = paramObj.getFeatures();
		
		if(v!=null){
			System.err.println("SoapMessage.addParameterElement(): feature vector size="+v.size());
			for(int i=0; i<v.size(); i++){
				String feat = (String) v.elementAt(i);
				XElement featElt = (XElement) soapDocument.createElementNS(null, "item");
				featElt.setAttribute("xsi" + SoapConstants.COLON + SoapConstants.TYPE, "xsd:string");
				DOMUtils.setTextContent(featElt, feat);
				element.appendChild(featElt);
			}
		}else{
			element.setAttribute("xsi" + SoapConstants.COLON + "null", "true");
		}
		rootElt.appendChild(element);

		element = (XElement) soapDocument.createElementNS(null, "interface");
		element.setAttribute("xsi" + SoapConstants.COLON + SoapConstants.TYPE, "xsd:string");
		// Each string field repeats the same pattern: null gives xsi:null, otherwise the text
		// becomes the element's content.
		String s = paramObj.getInterface();
		if(s==null)
			element.setAttribute("xsi" + SoapConstants.COLON + "null", "true");
		else			
			DOMUtils.setTextContent(element, s);
		rootElt.appendChild(element);

		element = (XElement) soapDocument.createElementNS(null, "functionality");
		element.setAttribute("xsi" + SoapConstants.COLON + SoapConstants.TYPE, "xsd:string");
		s = paramObj.getFunctionality();
		if(s==null)
			element.setAttribute("xsi" + SoapConstants.COLON + "null", "true");
		else			
			DOMUtils.setTextContent(element, s);
		rootElt.appendChild(element);

		element = (XElement) soapDocument.createElementNS(null, "pkgName");
		element.setAttribute("xsi" + SoapConstants.COLON + SoapConstants.TYPE, "xsd:string");
		s = paramObj.getPkgName();
		if(s==null)
			element.setAttribute("xsi" + SoapConstants.COLON + "null", "true");
		else			
			DOMUtils.setTextContent(element, s);
		rootElt.appendChild(element);

		element = (XElement) soapDocument.createElementNS(null, "ver");
		element.setAttribute("xsi" + SoapConstants.COLON + SoapConstants.TYPE, "xsd:string");
		s = paramObj.getVer();
		if(s==null)
			element.setAttribute("xsi" + SoapConstants.COLON + "null", "true");
		else			
			DOMUtils.setTextContent(element,s);
		rootElt.appendChild(element);

		element = (XElement) soapDocument.createElementNS(null, "minVer");
		element.setAttribute("xsi" + SoapConstants.COLON + SoapConstants.TYPE, "xsd:string");
		s = paramObj.getMinVer();
		if(s==null)
			element.setAttribute("xsi" + SoapConstants.COLON + "null", "true");
		else			
			DOMUtils.setTextContent(element,s);
		rootElt.appendChild(element);

		element = (XElement) soapDocument.createElementNS(null, "maxVer");
		element.setAttribute("xsi" + SoapConstants.COLON + SoapConstants.TYPE, "xsd:string");
		s = paramObj.getMaxVer();
		if(s==null)
			element.setAttribute("xsi" + SoapConstants.COLON + "null", "true");
		else			
			DOMUtils.setTextContent(element,s);
		rootElt.appendChild(element);
		
		// Attaching only now keeps a half-built struct out of the method element if a step above
		// throws.
		soapDocument.getCurrentMethodElement().appendChild(rootElt);
    }
}
