/*
 * Converts Ogg-encoded audio to unsigned PCM through native methods. Class loading runs init0
 * once, openCodec stores the native handle in internal, and readCodec passes that handle with
 * every read. closeCodec releases the handle and clears the field, so calls go open, read, then
 * close.
 */
package org.tortator.audio.codec;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;

import org.w3c.dom.Document;
import org.tortator.audio.Codec;

public class OggCodec extends Codec {

  static String[] iform = { "audio/x-ogg" };

  private Object internal;

  public String[] getInterfaces(String interfaces) {
    return INTERFACES;
  }

  public String[] getFeatures(String features) {
    return null;
  }

  public String[] getFunctionalities() {
    return null;
  }

  public String[] getInformation() {
    return null;
  }

  public void init(Document doc) {
  }

  public static class OggEncoding extends AudioFormat.Encoding {
    /**
     * Shared encoding instance named OGG that getInputFormats reports.
     */
    public static AudioFormat.Encoding OGG = new OggEncoding("OGG");

    OggEncoding(String t) {
      super(t);
    }
  }

  private byte[] rawdata = new byte[1024];

  static {
    // Runs once when the class is initialized, before any instance can open a codec.
    init0();
  }

  public void openCodec() {
    internal = openCodec0();
  }

  public int readCodec(byte[] data, int offset, int len) {
    // Native code writes up to len decoded bytes into data starting at offset, using the handle
    // from openCodec.
    return readCodec0(data, offset, len, internal);
  }

  public void closeCodec() {
    closeCodec0(internal);
    // Cleared so the released handle is not passed to native code again.
    internal = null;
  }

  /**
   * Accepts only the OGG encoding and produces only unsigned PCM.
   */
  public AudioFormat.Encoding[] getInputFormats() {
    return new AudioFormat.Encoding[] { OggEncoding.OGG };
  }

  public AudioFormat.Encoding[] getOutputFormats() {
    return new AudioFormat.Encoding[] { AudioFormat.Encoding.PCM_UNSIGNED };
  }

  private int readDownstream(int size) throws IOException {
    // The buffer only grows. For a smaller size the larger array is kept.
    if (size > rawdata.length) {
      rawdata = new byte[size];
    }
    return in.read(rawdata, 0, size);
  }

  private static native void init0();

  private native Object openCodec0();

  private native int readCodec0(byte[] data, int offset, int len, Object internal);

  private native void closeCodec0(Object internal);

}
