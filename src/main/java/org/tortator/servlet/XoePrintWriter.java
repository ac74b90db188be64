package org.tortator.servlet;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.w3c.dom.Document;

/**
* The purpose of this class is to override the print(Object) and
* println(Object) methods from PrintWriter so that Document nodes can
* be handed over without transformation of the DOM node into a string.
* A printed Document is kept in doc instead of being written out.
   */
        
/* package */ class XoePrintWriter extends PrintWriter
{

  /**
   * Only the last Document printed is kept; each new one replaces the one before.
   */
  Document doc = null;

  /**
   * A null argument writes nothing, where PrintWriter would write "null". Any other non-Document
   * object is written as text.
   */
  public void print ( Object thing )
  {
    if ( thing instanceof Document )
    {
      doc = (Document)thing;
    } else
    {
      if ( thing != null )
      {
        super.print ( thing );
      }
    }
  }

  /**
   * Same rules as print(Object). No line separator is written for a Document or for null.
   */
  public void println ( Object thing )
  {
    if ( thing instanceof Document )
    {
      doc = (Document)thing;
    } else
    {
      if ( thing != null )
      {
        super.println ( thing );
      }
    }
  }

  /**
   * Create a new <b>%PrintWriter</b> on an existing OutputStreamWriter.
   *
   * @param out   An output stream writer
   * @param flush A flag, controlling whether or not the internal stream will
   *              be flushed.  If <b>true</b>, the stream will be flushed.
   */
  /* package */ XoePrintWriter ( OutputStreamWriter out
                               , boolean flush
                               )
  {
    // With flush true, PrintWriter flushes on println, printf and format.
    super ( out
          , flush
          );
  }
}
