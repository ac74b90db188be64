/*
 * Checked exception for sync configuration, path and password failures, keeping its message.
 */
package org.tortator.soap.services.sync;

public class XoeSyncConfigException extends Exception
{
	String mMessage;

	public XoeSyncConfigException (String message)
	{
		super (message);
		mMessage = message;
	}
}
