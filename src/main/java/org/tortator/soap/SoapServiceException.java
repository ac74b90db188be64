/*
 * Checked exception that keeps its message both in the superclass and in mMessage.
 */
package org.tortator.soap;

public class SoapServiceException extends Exception {

	String mMessage = null;
	
	public SoapServiceException(String messageStr){
		super(messageStr);
		mMessage = messageStr;
	}
}
