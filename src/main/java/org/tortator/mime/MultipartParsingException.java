package org.tortator.mime;

/**
* This Exception is generated from the Multipart when
* the Multipart constructor fails to parse a MIME Multipart message.
*/
public class MultipartParsingException extends Exception
{
    /**
    * Construct a MultipartParsingException with the specified detail message.
    * A detail message is a String that describes this particular exception.
    * @param s the String that contains a detailed message
    */
    public MultipartParsingException(String s)
    {
        // Every failure from parseInputStream, including I/O and number format errors, arrives
        // through this message.
        super(s); // Call constructor of parent Exception
    }
}
