/*
 * Contract for parameter generators: setParameter stores a value, and generate appends its XML to
 * a document.
 */
package org.tortator.soap;

public abstract interface SoapParameter
{

    public abstract void setParameter (Object obj);
    public abstract void generate (SoapDocument soapDocument);
}
