package com.valvomex.protocol.ssl;

import kaffe.util.Ptr;

public class X509Extension
{
  /**
   * private members
   */
  private Ptr m_internal = null;
  private X509Certificate m_cert = null;


  /**
   * return true if this extension is critical
   */
  public boolean isCritical()
  {
    return isCritical0(m_internal);
  }

  /**
   * return the ID of this extension
   */
  public int getID()
  {
    return getID0(m_internal);
  }

  /**
   * return the short name of this extension
   */
  public String getShortName()
  {
    return id2SN(getID());
  }

  /**
   * return the long name of this extension
   */
  public String getLongName()
  {
    return id2LN(getID());
  }

  /**
   * If you don't want to create a new X509Extension
   * object just to get the short name of the object
   * type you can retrieve the short name from this
   * static function
   */
  public static String getShortName(int id)
  {
    return id2SN(id);
  }

  /**
   * like the above method but retrieves to long name
   * associated with this id.
   */
  public static String getLongName(int id)
  {
    return id2LN(id);
  }

  /**
   * override the super method to give more of the object
   */
  public String toString()
  {
    return toString0(m_internal);
  }


  /**
   * native methods
   */

  private static native String id2SN(int id);

  private static native String id2LN(int id);

  private native int getID0(Ptr p);

  private native boolean isCritical0(Ptr p);

  private native String toString0(Ptr p);

  /**
   * protected constructor
   */
  protected X509Extension(X509Certificate cert,Ptr m_internal)
  {
    m_cert = cert;
    this.m_internal = m_internal;
  }

}
