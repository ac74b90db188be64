/*
 * Reports memory and storage facts read from /proc: total RAM from /proc/meminfo, and whole-disk
 * names and sizes from /proc/partitions. getStorageDevices and getSize walk /proc/partitions the
 * same way, with one record of major, minor, blocks and name per line after two header lines, so a
 * name returned by the first can be passed to the second. format, getMountPoint and getUnusedRAM
 * return without reading anything.
 */
package org.tortator.device;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.tortator.core.device.IStorage;

public class LinuxStorage implements IStorage {
  private static final String[] INTERFACES = {IStorage.class.getName()};
  /**
   * /proc/partitions counts sizes in 1024-byte blocks, and this factor turns them into bytes.
   */
  private static long BLOCKSIZE = 1024;

  public String[] getInterfaces(String type) { return INTERFACES; }
  public String[] getFeatures(String type) {return null;}
  public String[] getFunctionalities() {return null;}
  public String[] getInformation() {return null;}
  public void init(Document config) {}

  /**
   * This reads the figure of the MemTotal line, in kB, and divides it by 1024. For example,
   * 524288 gives 512.
   */
  public int getTotalRAM() throws IOException {
    FileInputStream fis = new FileInputStream("/proc/meminfo");
    StreamTokenizer f = new StreamTokenizer(new InputStreamReader(fis));
    //just get the total
    while (f.nextToken() != StreamTokenizer.TT_EOF) {
      if (f.ttype!=StreamTokenizer.TT_WORD || !f.sval.equals("MemTotal")) continue;
      // The first nextToken consumes the ':' after MemTotal, and the second reads the kB figure as
      // a number.
      f.nextToken();
      f.nextToken();
      if (f.ttype!=StreamTokenizer.TT_NUMBER) {
        throw new IOException("error parsing /proc/meminfo: expected number: "+f);
      }
      break;
    }
    // The cast truncates, so 1000000 kB gives 976.5625 and then 976.
    return (int)(f.nval/1024.0);
  }

  public int getUnusedRAM() {
    return -1;
  }

  public String[] getStorageDevices() throws IOException {
    Vector devices = new Vector();
    FileInputStream devin = new FileInputStream("/proc/partitions");
    StreamTokenizer f = new StreamTokenizer(new InputStreamReader(devin));
    // Making '/' a word character keeps a name that contains slashes as one word instead of
    // splitting it.
    f.wordChars('/','/');
    while (f.nextToken()!=StreamTokenizer.TT_EOF) {
      if (f.lineno()<3) continue;
      f.nextToken();
      f.nextToken();
      f.nextToken();
      if (f.ttype!=StreamTokenizer.TT_WORD) {
        throw new IOException("error parsing /proc/partitions: expected partition name: "+f);
      }
      // Only names ending in disc are listed; other partition lines are read and dropped.
      if (f.sval.endsWith("disc")) {
        devices.addElement(f.sval);
      }
    }
    return (String[])devices.toArray(new String[devices.size()]);
  }

  /**
   * Walks the same records as getStorageDevices but also checks that the block count is a number;
   * 1048576 blocks for a matching name gives 1073741824 bytes.
   */
  public long getSize(String blockName) throws IOException {
    FileInputStream devin = new FileInputStream("/proc/partitions");
    StreamTokenizer f = new StreamTokenizer(new InputStreamReader(devin));
    long size;
    f.wordChars('/','/');
    while (f.nextToken()!=StreamTokenizer.TT_EOF) {
      if (f.lineno()<3) continue;
      f.nextToken();
      f.nextToken();
      if (f.ttype!=StreamTokenizer.TT_NUMBER) {
        throw new IOException("error parsing /proc/partitions: expected size: "+f);
      }
      size = (long)f.nval;
      f.nextToken();
      if (f.ttype!=StreamTokenizer.TT_WORD) {
        throw new IOException("error parsing /proc/partitions: expected partition name: "+f);
      }
      if (f.sval.equals(blockName)) {
        return size*BLOCKSIZE;
      }
    }
    // Reaching end of file means that no line had this exact name.
    throw new IOException("failed to find storage device: "+blockName);
  }

  public void format(String blockName) throws IOException {
  }

  public String getMountPoint(String blockName) throws IOException {
    return null;
  }

  public static void main(String[] args) throws Exception {
    LinuxStorage test = new LinuxStorage();
    System.err.println("RAM: "+test.getTotalRAM());
    String[] dev = test.getStorageDevices();
    System.err.println("Storage devices:");
    for (int i=0; i<dev.length; i++) {
      System.err.println(i+": "+dev[i]);
      System.err.println("   "+test.getSize(dev[i]));
    }
    // The process exits explicitly once every device has been printed.
    System.exit(0);
  }
}
