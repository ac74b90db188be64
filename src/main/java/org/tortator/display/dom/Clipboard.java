package org.tortator.display.dom;

import java.awt.TextComponent;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import kaffe.awt.AWT;

import org.w3c.dom.Document;
import org.tortator.services.IClipboard;

/**
 * A simple implementation of the clipboard service
 */
public class Clipboard implements IClipboard {
  
  /* (non-Javadoc)
   * @see org.tortator.services.IClipboard#cut()
   */
  public void cut() {
    // Acts on the component held in AWT.lastTextComponentTgt, not on one passed in.
    TextComponent target = AWT.lastTextComponentTgt;
    // Copies before clearing; the other order would lose the selected text.
    copyToClipboard(target);
    replaceSelectionWith(target,null);
  }
  
  
  /* (non-Javadoc)
   * @see org.tortator.services.IClipboard#copy()
   */
  public void copy() {
    copyToClipboard(AWT.lastTextComponentTgt);
  }
  
  
  /* (non-Javadoc)
   * @see org.tortator.services.IClipboard#paste()
   */
  public void paste() {
    pasteFromClipboard(AWT.lastTextComponentTgt);
  }
  
  
  /* (non-Javadoc)
   * @see org.tortator.services.IClipboard#selectAll()
   */
  public void selectAll() {
    AWT.lastTextComponentTgt.selectAll();
  }
  
  
  /**
   * getFunctionalities()
   * @see org.tortator.core.services.IService#getFunctionalities()
   */
  public String[] getFunctionalities() {
    return new String[] { "clipboard" };
  }
  
  
  /**
   * getFeatures()
   * @see org.tortator.core.services.IService#getFeatures(java.lang.String)
   */
  public String[] getFeatures(String type) {
    return null;
  }
  
  
  /**
   * getInformation()
   * @see org.tortator.core.services.IService#getInformation()
   */
  public String[] getInformation() {
    return null;
  }
  
  
  /**
   * getInterfaces()
   * @see org.tortator.core.services.IService#getInterfaces(java.lang.String)
   */
  public String[] getInterfaces(String type) {
    if (type.equals("clipboard")) return new String[] { IClipboard.INTERFACE };
    else return null;
  }


  public void init(Document descriptor) {
    
  }

  
  
 
  
  /**
   * Paste the contents of the text clipboard to a <code>TextComponent</code>.
   * @param txt The destination <code>TextComponent</code>.
   */
  void pasteFromClipboard(TextComponent txt) {
    String text;
    Transferable content;
    java.awt.datatransfer.Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
    
    content = cb.getContents(this);
    if (content != null) {
      try {
        // Any failure here, such as clipboard data with no string flavour, is ignored and the
        // component stays unchanged.
        text = (String)content.getTransferData(DataFlavor.stringFlavor);
        replaceSelectionWith(txt, text);
      } catch (Exception ignored) {
      }
      
    }
  }
  
  
  /**
   * Copy the selected text in a <code>TextComponent</code> to the clipboard.
   * @param txt The origin <code>TextComponent</code>.
   */
  void copyToClipboard(TextComponent txt) {
    java.awt.datatransfer.Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
    
    String text = txt.getSelectedText();
    // A null or empty selection leaves the clipboard as it was.
    if (text != null && text.length() > 0) {
      StringSelection selection = new StringSelection(text);
      // The selection serves as its own clipboard owner.
      cb.setContents(selection, selection);
    }
  }
  
  
  /**
   * Replace a piece of text in a <code>TextComponent</code> with new text.
   * @param txt The <code>TextComponent</code> to change.
   * @param text The replacement text.
   */
  public void replaceSelectionWith(TextComponent txt, String text) {
    // A null replacement deletes the selection. Afterwards the inserted text is selected: in
    // "hello world" with selection 6..11, "there" gives "hello there" selected 6..11.
    if (text == null)
      text = "";

    String txtbuf = txt.getText();
    int b = txt.getSelectionStart();
    int e = txt.getSelectionEnd();
    txtbuf = txtbuf.substring(0, b) + text  + txtbuf.substring(e);
    txt.setText(txtbuf);
    txt.setSelectionStart(b);
    txt.setSelectionEnd(b+text.length());
  }

  
  
}
