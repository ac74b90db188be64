package com.valvomex.protocol.ssl;

import kaffe.util.Ptr;

/**
 * the X509CertificateChain class represents a chain of certificates.
 */
public class X509CertificateChain
{
  /**
   * private members
   */
  private Ptr m_internal = null;
  private int m_size = 0;
  private X509Certificate m_certs[] = null;

  public String toString() {
    return "{ X509CertificateChain["+m_size+"] "+super.toString()+" }";
  }

  /**
   * the finalizer
   */
  protected void finalize()
  {
    freeCertChain0(m_internal);
  }


  /**
   * get a certificate at a certain index.
   * the index is similar to that of an array
   * with index 0 being the first.
   */
  public X509Certificate item(int index)
  {
    if ( index >= m_size ) throw new ArrayIndexOutOfBoundsException();
    if ( m_certs[index] == null ) m_certs[index] = item0(m_internal,index);
    return m_certs[index];
  }

  public int length()
  {
    return m_size;
  }

  private native X509Certificate item0(Ptr p,int index);

  private native void freeCertChain0(Ptr p);

  /**
   * protected constructor
   */
  protected X509CertificateChain(Ptr p,int size)
  {
    m_internal = p;
    m_size = size;
    m_certs = new X509Certificate[m_size];
  }

}
