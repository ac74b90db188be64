/*
 * Builds a SOAP envelope as a DOM and renders it as a complete HTTP message. The constructor
 * creates Envelope and Body. addMethodElement adds the call element and records it as current, and
 * parameter generators append to that element, drawing names from generateParamName. toString
 * emits either one text/xml body with HTTP headers or, when attachments are registered, a
 * multipart/related message. In that message the XML is the first part and the attachments follow
 * in the key stack's order. With a URL the output is a POST request; without one the single-part
 * form is an HTTP 200 response.
 */
package org.tortator.soap;

import org.tortator.core.dom.XDocument;
import org.tortator.core.dom.XElement;
import org.tortator.core.util.Logger;
import org.tortator.core.util.XMLWriter;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;

public class SoapDocument extends XDocument {

    /**
     * Shared by all parameters of the document and never reset, so names stay unique within it.
     */
    private int counter = 0;
    /**
     * Null until addMethodElement runs, so generators called earlier get null from
     * getCurrentMethodElement.
     */
    private org.tortator.core.dom.XElement currentMethodElement;
    private String methodElementEncodingStyle;
    private java.net.URL url;
    private String methodID;
    private final XPathContext soapContext = new XPathContext();

    public XElement addMethodElement (String methodId, String methodName, String encodingStyle) {
        methodID = methodId;
        XElement methodEl = (XElement) createElementNS(methodId, methodName);
        methodEl.setAttribute(SoapConstants.ATTRIBUTE_PREFIX + ":" + SoapConstants.ENCODING_STYLE, encodingStyle);
        methodEl.setAttribute(SoapConstants.XMLNS, methodId);
        // Finds the Envelope/Body created by the constructor; each call appends another method
        // element there, and the latest becomes current.
        XElement bodyEl = (XElement) XPath.findFirstNode(soapContext, this, SoapConstants.SOAP_BODY);
        bodyEl.appendChild(methodEl);
        currentMethodElement = methodEl;
        methodElementEncodingStyle = encodingStyle;
        return methodEl;
    }

    public XElement addMethodElement (String methodId, String methodName, String encodingStyle, String nameSpaceElementNamePrefix) {
        methodID = methodId;
        // Here the element name is prefixed and xmlns:prefix declares the method ID; for example,
        // prefix "m" and name "find" give m:find with xmlns:m set to the ID.
        XElement methodEl = (XElement) createElementNS(methodId, nameSpaceElementNamePrefix + ":" + methodName);
        methodEl.setAttribute(SoapConstants.ATTRIBUTE_PREFIX + ":" + SoapConstants.ENCODING_STYLE, encodingStyle);
        methodEl.setAttribute(SoapConstants.XMLNS + ":" + nameSpaceElementNamePrefix, methodId);
        XElement bodyEl = (XElement) XPath.findFirstNode(soapContext, this, SoapConstants.SOAP_BODY);
        bodyEl.appendChild(methodEl);
        currentMethodElement = methodEl;
        methodElementEncodingStyle = encodingStyle;
        return methodEl;
    }

    public XElement getCurrentMethodElement () {
        return currentMethodElement;
    }

    public String getMethodElementEncodingStyle () {
        return methodElementEncodingStyle;
    }

    //
    // Generate a name for the parameter.
    //
    public String generateParamName () {
        // Pre-increment makes the first name "param1", the second "param2", and so on.
        return SoapConstants.PARAM_NAME + (++counter);
    }

    private java.util.Hashtable mimeAttachments;
    /**
     * Attachment keys in the order their parts are written; each must map to a ContentElement in
     * mimeAttachments.
     */
    private java.util.Stack mimeKeys;

    public java.util.Hashtable getMimeAttachments () {
        // Created on first use, so this getter and the emptiness test in toString never see null.
        if (mimeAttachments == null)
            mimeAttachments = new java.util.Hashtable();
        return mimeAttachments;
    }

    public java.util.Stack getMimeKeys () {
        if (mimeKeys == null)
            mimeKeys = new java.util.Stack();
        return mimeKeys;
    }

    public java.net.URL getUrl () {
        return url;
    }

    /** The URL's port, or its scheme's default port when it names none. */
    int getPort () {
        return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
    }

    public String getMethodID () {
        return methodID;
    }

    // Re-write the toString to handle the case where we have attachements (in which case
    // we have a multipart mime message rather than just a single soap xml
    public String toString () {
        System.err.println("SoapDocument.toString(): called");
        if(getMimeAttachments().isEmpty()){
            // The XML's UTF-8 bytes, one character each, as the MIME classes write them.
            String xml = new String(XMLWriter.getXML(getDocumentElement()).getBytes(java.nio.charset.StandardCharsets.UTF_8), java.nio.charset.StandardCharsets.ISO_8859_1);
            // Because each byte is one character, len equals the UTF-8 byte count; for example,
            // "é" counts 2, not 1.
            int len = xml.length();
            String ret = "";
            // With a URL the text is a POST request to the URL's path, carrying the host, the
            // resolved port and an empty SOAPAction.
            if (url != null) {
                String headers = "POST " +
                            url.getFile() + " HTTP/1.0\r\n" +
                            "Host: " + url.getHost() + ":" +
                                       getPort() + "\r\n" +
                            "Content-Type: text/xml\r\n" +
                            "Content-Length: " + len + "\r\n" +
                            "SOAPAction: \"\"" + "\r\n\r\n";
                ret = headers + xml;
            } else {
                // Without a URL the same XML is framed as an HTTP 200 response.
                String headers = "HTTP/1.0 200 OK\r\n" +
                            "Content-Type: text/xml\r\n" +
                            "Content-Length: " + len + "\r\n\r\n";
                ret = headers + xml;
            }

            return ret;
        } else {
            System.err.println("SoapDocument.toString(): with mime attachments");
            try {
                String contentID = org.tortator.mime.Util.generateCID();
                // The start parameter names the root part's Content-ID, which the XML part below
                // receives.
                org.tortator.mime.Multipart multi = new org.tortator.mime.Multipart("related",org.tortator.mime.Multipart.createBoundary());
                multi.addParameter("Content-Type", "type", "text/xml");
                multi.addParameter("Content-Type", "start", contentID);
                if (url != null) {
                    multi.addHeader("Host", url.getHost() + ":" + getPort());
                }
                multi.addHeader("SOAPAction", "\"\"");
                System.err.println("SoapDocument.toString(): testing header [" + multi.writeHeaders() + "]");
                org.tortator.mime.BodyPart part = new org.tortator.mime.BodyPart();
                // Unlike the single-part branch, the XML stays a Java string here and is turned
                // into UTF-8 bytes for the part body.
                String xml = XMLWriter.getXML(getDocumentElement());
                java.io.ByteArrayInputStream inp = new java.io.ByteArrayInputStream(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8));
                part.setBody(inp);
                part.addHeader("Content-Type","text/xml");
                part.addParameter("Content-Type", "charset", "utf-8");
                part.addHeader("Content-Transfer-Encoding","8bit");
                part.addHeader("Content-ID","<" + contentID + ">");
                // available() on a fresh ByteArrayInputStream is its full size, so this is the
                // XML's UTF-8 byte count.
                part.addHeader("Content-Length",inp.available() + "");
                multi.addBodyPart(part);

                int len = 0;
                // Walks the key stack from bottom to top, so attachments are written in push order
                // after the XML part.
                for (int i = 0; i < getMimeKeys().size(); i++) {
                    String k = (String) getMimeKeys().elementAt(i);
                    org.tortator.core.content.ContentElement ce = (org.tortator.core.content.ContentElement) getMimeAttachments().get(k);
                    part = new org.tortator.mime.BodyPart();
                    part.setBody(ce.getInputStream());
                    part.addHeader("Content-Type",ce.getType().getMimetype());
                    part.addHeader("Content-Transfer-Encoding","8bit");
                    part.addHeader("Content-ID","<" + k + ">");
                    part.addHeader("Content-Length",ce.getInputStream().available() + "");
                    multi.addBodyPart(part);
                    len += part.getLength();
                }
                // Set only after every part is added, so the length covers the whole payload.
                multi.addHeader("Content-Length", multi.getPayloadLength() + "");

                String multiS = multi.toString();
                String soapS = null;
                if (url != null) {
                    soapS = "POST " +
                          url.getFile() + " HTTP/1.0\r\n" +
                          multiS;
                } else {
                    // Without a URL the request line uses a fixed servlet path and no Host header
                    // is sent.
                    soapS = "POST /soap/servlet/rpcrouter" + " HTTP/1.0\r\n" +
                          multiS;
                }
                return soapS;
            } catch (java.io.IOException _ex) {
                // Any IOException while building the parts is logged, and toString then returns
                // null.
                Logger.log(this, _ex.toString());
            }
            return null;
        }
    }

    public SoapDocument ()
    {
        // A null URL selects the response framing in toString and makes getPort throw
        // NullPointerException.
        this (null);
    }

    public SoapDocument (java.net.URL url)
    {
        // The prefix must be defined before addMethodElement runs its Body lookup.
        soapContext.definePrefix(SoapConstants.ATTRIBUTE_PREFIX, SoapConstants.ENVELOPE_NS);
        this.url = url;
        XElement rootEl = (XElement) createElementNS(SoapConstants.ENVELOPE_NS, SoapConstants.ENVELOPE);
        rootEl.setAttribute("xmlns:xsd", "http://www.w3.org/1999/XMLSchema");
        rootEl.setAttribute("xmlns:xsi", "http://www.w3.org/1999/XMLSchema-instance");
        rootEl.setAttribute(SoapConstants.XMLNS + ":" + SoapConstants.ATTRIBUTE_PREFIX, SoapConstants.ENVELOPE_NS);
        appendChild(rootEl);
        XElement bodyEl = (XElement) createElementNS(SoapConstants.ENVELOPE_NS, SoapConstants.BODY);
        rootEl.appendChild(bodyEl);
    }
}
