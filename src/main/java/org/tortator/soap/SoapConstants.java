package org.tortator.soap;

public class SoapConstants {

    /**
     * The qualified name lets this refer to ATTRIBUTE_PREFIX before its declaration; both are
     * compile-time constants, so BODY is "SOAP-ENV:Body".
     */
    public static final String BODY = SoapConstants.ATTRIBUTE_PREFIX + ":Body";
    /**
     * XPath to the body, "SOAP-ENV:Envelope/SOAP-ENV:Body"; the SOAP-ENV prefix must be bound to
     * ENVELOPE_NS in the XPathContext used.
     */
    public static final String SOAP_BODY = SoapConstants.ENVELOPE + "/" + BODY; 

	//
	// ENCODING_STYLE and types.
	//
	public static final String ENCODING_STYLE = "encodingStyle";
	public static final String STANDARD_ENCODING_STYLE_URL = "http://schemas.xmlsoap.org/soap/encoding/";
	public static final String LITERAL_XML_ENCODING_STYLE_URL = "http://xml.apache.org/xml-soap/literalxml";
	public static final String TYPE = "type";

	//
	// Envelope.
	//
	public static final String ENVELOPE = "SOAP-ENV:Envelope";
	/**
	 * Bound to SOAP-ENV both in the envelope's xmlns declaration and in the XPath contexts.
	 */
	public static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";

	//
	// Attribute prefix for all attributes on SOAP elements.
	// (ie: SOAP-ENV:encodingStyle="..." where encodingStyle
	// is the attribute and SOAP-ENV is the prefix).
	// 
	public static final String ATTRIBUTE_PREFIX = "SOAP-ENV";

	//
	// Namespace declaration.
	//
	public static final String XMLNS = "xmlns";
	
	//
	// Parameter name base (used by SoapDocument.generateParamName()).
	//
	public static final String PARAM_NAME = "param";

	//
	// URL namespace for XML schemas.
	//
	public static final String XSI_URL = "http://www.w3.org/1999/XMLSchema-instance";
	
	//
	// A "Colon".
	//
	public static final String COLON = ":";
	
}
