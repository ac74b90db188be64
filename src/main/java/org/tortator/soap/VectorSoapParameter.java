/*
 * Writes a Vector argument into a SOAP request as an xsv:Vector element of item children.
 * setParameter must come before generate, which walks the vector in order. ContentElement entries
 * become href references to MIME attachments, String entries become xsd:string items, and any
 * other entry is skipped.
 */
package org.tortator.soap;

import java.util.Vector;

import org.w3c.dom.Element;
import org.tortator.core.content.ContentElement;
import org.tortator.core.util.DOMUtils;
import org.tortator.mime.Util;

public class VectorSoapParameter implements SoapParameter{
	private static final String TYPE_VECTOR = "xsv:Vector";
	Vector paramObj;
	
	
	public void setParameter(Object paramObj){
		this.paramObj = (Vector)paramObj;
	}

	public void generate(SoapDocument doc){
		Element param = doc.createElementNS(null, doc.generateParamName());
		param.setAttribute("xsi:type", TYPE_VECTOR);
		param.setAttribute("xmlns:xsv", "http://xml.apache.org/xml-soap");
		// set the SOAP encoding style only if the method element does not already use it
		if (doc.getMethodElementEncodingStyle() != SoapConstants.STANDARD_ENCODING_STYLE_URL) {
			param.setAttribute("SOAP-ENV:encodingStyle", SoapConstants.STANDARD_ENCODING_STYLE_URL);
		}
		for(int i=0; i<paramObj.size(); i++){
			Object o = paramObj.elementAt(i);
			if(o instanceof ContentElement){
				// content elements are sent as MIME attachments referenced by content id
				Element item = doc.createElementNS(null, "item");
				// One cid serves as the href target, the attachment map key and the pushed key,
				// which links the reference to its attachment.
				String cid = Util.generateCID();
				item.setAttribute("href", "cid:"+cid);
				doc.getMimeAttachments().put(cid, o);
				doc.getMimeKeys().push(cid);
				param.appendChild(item);
			}else{
				if(o instanceof String){
					Element item = doc.createElementNS(null, "item");
					item.setAttribute("xsi:type", "xsd:string");
					DOMUtils.setTextContent(item, (String)o);
					param.appendChild(item);
				}
			}	
		}
		doc.getCurrentMethodElement().appendChild(param);
	}
}
