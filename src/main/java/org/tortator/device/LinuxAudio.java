/*
 * Sends raw audio bytes to the Linux /dev/dsp device and sets its format and volume through native
 * calls on the output stream's file descriptor. The device opens lazily: write, setFormat and
 * setVolume call open() when dspOut is null, and open() first calls close() so that reopening
 * releases any earlier streams.
 */
package org.tortator.device;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;

import org.w3c.dom.Document;
import org.tortator.core.device.IAudio;

public final class LinuxAudio implements IAudio {
  private static final String[] INTERFACES = {IAudio.class.getName()};

  public String[] getInterfaces(String type) {return INTERFACES;}
  public String[] getFeatures(String type) {return null;}
  public String[] getInformation() {return null;}
  public String[] getFunctionalities() {return null;}
  public void init(Document config) {
    init0();
  }

  /**
   * Both streams are opened together by open() and set to null together by close(); the other
   * methods test only dspOut to decide whether to open the device.
   */
  FileInputStream dspIn; 
  FileOutputStream dspOut;

  public int read(byte[] data) throws IOException {
    return 0;
  }

  public int write(byte[] data) throws IOException {
    return write(data,0,data.length);
  }

  /**
   * Returns len unchanged, because FileOutputStream.write either writes every byte or throws.
   */
  public int write(byte[] data, int offset, int len) throws IOException {
    if (dspOut==null) open();
    dspOut.write(data,offset,len);
    return len;
  }
  
  public void open() throws IOException {
    // Closing first means a second open() replaces the streams instead of leaving the old
    // descriptors open.
    close();
    dspOut = new FileOutputStream("/dev/dsp");
    dspIn = new FileInputStream("/dev/dsp");
  }

  public void close() {
    try {
      if (dspIn!=null) dspIn.close();
      if (dspOut!=null) dspOut.close();
    } catch (IOException e) {}
    dspIn = null; dspOut = null;
  }

  public void setFormat(AudioFormat format) throws IOException {
    if (dspOut==null) open();
    // The float sample rate is truncated to an int, so 44100.0 becomes 44100; a false result from
    // the native call becomes an IOException.
    if (!setFormat0(dspOut.getFD(),format.getSampleSizeInBits(),format.getChannels(),(int)format.getSampleRate())) {
      throw new IOException("failed to set audio format");
    }
  }

  public void setVolume(int percent) throws IOException {
    if (dspOut==null) open();
    setVolume0(dspOut.getFD(),percent);
  }

  public native int getVolume();
  private native void setVolume0(FileDescriptor fd, int percent);
  private native boolean setFormat0(FileDescriptor fd, int bits, int channels, int rate);
  private static native boolean init0();

}
