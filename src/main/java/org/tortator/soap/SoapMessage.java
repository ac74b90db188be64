package org.tortator.soap;

import java.util.Vector;

import org.tortator.core.dom.DOMlet;
import org.tortator.core.dom.XElement;
import org.tortator.core.dom.XNode;
import org.tortator.core.util.Logger;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathContext;
import org.tortator.mime.BodyPart;
import org.tortator.mime.Multipart;

// Encapsulation of the SOAP interface.  Sends and receives over a plain socket,
// with support for MIME attachments.
//
public class SoapMessage {

    // XPath context used to locate the SOAP body.
    private final XPathContext soapContext = new XPathContext();

    // The MIME parts of a received message.
    private org.tortator.mime.Multipart multipart;

    /**
     * Set only by the constructors that read an input stream; null for a message built to send.
     */
    public org.tortator.mime.Multipart getMultipart () {
        return multipart;
    }

    // The URN and name of the method, plus parameters.
    private String m_urn,m_methodName;
    /**
     * Parameters are popped in sendMessage, so the last one pushed becomes param1, and the stack
     * is empty afterwards.
     */
    private java.util.Stack m_parameters;

    // URL of the service.
    private java.net.URL m_url;

    // Encoding style: default or literal.
    private String m_encodingStyle;

    private int m_paramCounter;

    // The top level XML DOM for SOAP and urn.
    private SoapDocument m_baseDoc;
    private XElement m_methodEl;

    // MIME attachments of the message.
    private boolean hasMimeContent = false;
    private java.util.Vector mimeAttachments;

    // Turn the urn, method and parameters into an XML tree and connect up the socket.  Then
    // use the socket to send the XML.
    public XNode sendMessage () throws SoapServiceException {
        // A fresh document per call, so a second send starts again at param1 with a new envelope.
        m_baseDoc = new SoapDocument(m_url);
        m_methodEl = m_baseDoc.addMethodElement(m_urn, m_methodName, m_encodingStyle);
        SoapParameterFactory spf = SoapParameterFactory.getInstance();
        // Each parameter's class picks its generator by name; an unknown type gives null here and
        // a NullPointerException.
        while (!m_parameters.empty())
            spf.createSoapParameter(m_parameters.pop()).generate(m_baseDoc);

        Multipart soap = send( m_baseDoc);
        // Part 0 is the SOAP envelope; the other parts are appended only when an attachment vector
        // was supplied.
        if (soap.getBodyPartCount() > 1) { // Not just SOAP if we get more than 1 part.
            if (mimeAttachments != null)
                for (int i = 1; i < soap.getBodyPartCount(); i++)
                    mimeAttachments.addElement(soap.getBodyPart(i));
        }
        DOMlet domlet = soap.toDOMlet();
        // Binds SOAP-ENV for the body search below.
        soapContext.definePrefix(SoapConstants.ATTRIBUTE_PREFIX, SoapConstants.ENVELOPE_NS);
        // Searches anywhere in the response for Envelope/Body; returns null if not found.
        return (XNode) XPath.findFirstNode(soapContext, domlet, "//" + SoapConstants.SOAP_BODY);
    }

    public Vector getMimeAttachments () {
        return mimeAttachments;
    }

    /**
     * Accepts ids with or without the "cid:" prefix; "cid:abc" and "abc" both look up "<abc>".
     * Only works on a received message, where multipart is set.
     */
    public BodyPart getMimeAttachmentByID (String cid) {

    // accept ids with or without the "cid:" prefix
        String id = cid.startsWith("cid:") ? cid.substring(4) : cid;
        return multipart.getBodyPart("<" + id + ">");
    }

    // Send the soap document over a socket and parse the response.
    private Multipart send (SoapDocument doc) throws SoapServiceException {
        try {
            Logger.log(this, "Connecting: " + doc.getUrl().getHost() + ":" + doc.getUrl().getPort());
            java.net.Socket s = new java.net.Socket (doc.getUrl().getHost(), doc.getPort());
            java.io.OutputStream pout = s.getOutputStream();
            java.io.InputStream pin = s.getInputStream();
            java.io.BufferedOutputStream pbout = new java.io.BufferedOutputStream(pout);
            Logger.log(this, "SoapMessage.send (): conveting soapDocument to byte stream....");
            // The document has a URL here, so toString() renders a POST request.
            String soapString = doc.toString();
            Logger.log(this, "SoapMessage.send (): soapString length = "+soapString.length());
            pbout.write(soapString.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            pbout.flush();
            pout.flush();
            Logger.log(this, "reading soap response...");
            try{
                return new Multipart(pin);
            }catch(org.tortator.mime.MultipartParsingException mpe){
                mpe.printStackTrace();
                throw new SoapServiceException(mpe.getMessage());
            }finally{
                s.close();
            }
        } catch (java.io.IOException _ex) {
            _ex.printStackTrace();
            throw new SoapServiceException(_ex.getMessage());
        }
    }

    // Uses the standard encoding style.
    public SoapMessage (String urn, String methodName, java.util.Stack parameters, java.net.URL url)
    {
        m_urn = urn;
        m_methodName = methodName;
        m_parameters = parameters;
        m_url = url;
        m_paramCounter = 0;
        m_encodingStyle = SoapConstants.STANDARD_ENCODING_STYLE_URL;
    }

    // Let the user select the encoding style if they like.
    public SoapMessage (String urn, String methodName, java.util.Stack parameters, java.net.URL url, String soapEncoding)
    {
        m_urn = urn;
        m_methodName = methodName;
        m_parameters = parameters;
        m_url = url;
        m_encodingStyle = soapEncoding;
        m_paramCounter = 0;
    }

    // Different in that has mime content.
    public SoapMessage (String urn, String methodName, java.util.Stack parameters, java.net.URL url, java.util.Vector mimeContent)
    {
        m_urn = urn;
        m_methodName = methodName;
        m_parameters = parameters;
        m_url = url;
        m_paramCounter = 0;
        m_encodingStyle = SoapConstants.STANDARD_ENCODING_STYLE_URL;
        mimeAttachments = mimeContent;
    }

    // Create a soap message on the server side using the MIME stream to decompose
    // multipart MIME.
    // If any mime attachments we save them on the SOAP object.
    public SoapMessage (java.io.InputStream pin) {
        try {
            multipart = new Multipart(pin);
            if (multipart.getBodyPartCount() > 1) { // Not just SOAP if we get more than 1 part.
                mimeAttachments = new java.util.Vector();
                for (int i = 1; i < multipart.getBodyPartCount(); i++) {  // part(0) is SOAP.
                    mimeAttachments.addElement(multipart.getBodyPart(i));
                }
            }
        }catch(org.tortator.mime.MultipartParsingException mpe){
            mpe.printStackTrace();
        }
    }

    // Received attachments are appended to the given vector.
    public SoapMessage (java.io.InputStream pin, java.util.Vector _mimeAttachments)
    {
        mimeAttachments = _mimeAttachments;
        try{
            multipart = new Multipart(pin);
            if (multipart.getBodyPartCount() > 1) { // Not just SOAP if we get more than 1 part.
                for (int i = 1; i < multipart.getBodyPartCount(); i++)  // part(0) is SOAP.
                    mimeAttachments.addElement(multipart.getBodyPart(i));
            }
        }catch(org.tortator.mime.MultipartParsingException mpe){
            mpe.printStackTrace();
        }
    }
}
