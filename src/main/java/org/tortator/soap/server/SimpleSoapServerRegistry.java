/*
 * Maps string keys to string values in a table created on first registration; a lookup before any
 * registration throws.
 */
package org.tortator.soap.server;

public class SimpleSoapServerRegistry
{
private java.util.Hashtable serviceTable;


public void registerService(String key, String value)
{
  if(this.serviceTable == null)
  {
    this.serviceTable = new java.util.Hashtable();
  }
  this.serviceTable.put(key,value);
}



public String lookupService(String key)
	throws SimpleSoapServerException
{
  if(this.serviceTable == null)
  {
    throw new SimpleSoapServerException("Hashtable is null");
  }
  // An unknown key returns null.
  return (String)this.serviceTable.get(key);
}
}//class SimpleSoapServerRegistry
