package org.tortator.device;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;

import org.w3c.dom.Document;
import org.tortator.core.device.ISystem;

public class LinuxSystem implements ISystem {
  private static final String[] INTERFACES = {ISystem.class.getName()};

  public String[] getInterfaces(String type) { return INTERFACES; }
  public String[] getFeatures(String type) {return null;}
  public String[] getFunctionalities() {return null;}
  public String[] getInformation() {return null;}
  public void init(Document config) {}

  /**
   * Parses /proc/meminfo the same way as LinuxStorage. The figure of the MemTotal line, in kB, is
   * divided by 1024 and truncated to an int before being widened to long.
   */
  public long getTotalRAM() throws IOException {
    FileInputStream fis = new FileInputStream("/proc/meminfo");
    StreamTokenizer f = new StreamTokenizer(new InputStreamReader(fis));
    //just get the total
    while (f.nextToken() != StreamTokenizer.TT_EOF) {
      if (f.ttype!=StreamTokenizer.TT_WORD || !f.sval.equals("MemTotal")) continue;
      f.nextToken();
      f.nextToken();
      if (f.ttype!=StreamTokenizer.TT_NUMBER) {
        throw new IOException("error parsing /proc/meminfo: expected number: "+f);
      }
      break;
    }
    return (int)(f.nval/1024.0);
  }

  /**
   * -1 means the amount of unused RAM is unknown.
   */
  public long getUnusedRAM() {
    return -1;
  }

  /**
   * The value goes to native code unchanged. A false result becomes an IOException.
   */
  public void setTimeMillis(long millis) throws IOException {
    if (!setTimeMillis0(millis)) {
      throw new IOException("error: setting system clock");
    }
  }

  private native boolean setTimeMillis0(long millis);

}
