/*
 * Gives Linux power control, with the backlight set through a native call and a halt that first
 * runs /sbin/ihalt if it exists, then powers off natively. standby and suspend do nothing, battery
 * time is reported as -1, and external power is always reported as present.
 */
package org.tortator.device;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.tortator.core.device.IPower;
import org.tortator.core.util.Logger;

public class LinuxPower implements IPower {
  private final String[] INTERFACES = {IPower.class.getName()};
  
  public String[] getInterfaces(String type) { return INTERFACES; }
  public String[] getFeatures(String type) {return null;}
  public String[] getFunctionalities() {return null;}
  public String[] getInformation() {return null;}
  public void init(Document config) {}

  public void setBacklight(int level) {
     setBacklight0(level);
  }

  public void standby() {}
  public void suspend() {}
  /**
   * Failures of the helper program, a non-zero exit, an IOException or an interruption, are only
   * logged, so the native power-off is attempted in every case.
   */
  public void halt() {
    //let's try to run /sbin/ihalt
    String haltProg="/sbin/ihalt";
    if (new File(haltProg).exists()) {
      try {
        Process proc = Runtime.getRuntime().exec(haltProg);
        proc.waitFor();
        if (proc.exitValue()!=0) {
          Logger.log(this,haltProg+" returned non-zero ("+proc.exitValue()+")");
        }
      } catch (IOException e) {
        Logger.log(this,e);
      } catch (InterruptedException e) {
        Logger.log(this,e);
      }
    }

    //power off the system through native code
    halt0();

    //if by some chance, we're still alive, let's exit gracefully
    Logger.log(this,"You should never see this!");
    // Reached only if the native power-off returns; the JVM is then ended with status 0.
    System.exit(0);
  }

  public long getBatteryTimeRemaining() {return -1;}
  public boolean hasExternalPower() {return true;}

  private native void setBacklight0(int level);
  private native void halt0();

  public static void main(String[] args) throws IOException {
    // The native library must be loaded before halt() can reach halt0; the read of System.in waits
    // for Enter before halting.
    System.loadLibrary("device");
    System.out.println("warning: this function will attempt to halt your machine");
    System.out.println("press enter to continue ...");
    System.in.read();
    LinuxPower test = new LinuxPower();
    test.halt();
  }
}
