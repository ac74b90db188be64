/*
 * Reads and changes Linux network settings by parsing /etc/resolv.conf, /proc/net/dev,
 * /proc/net/route and /sbin/ifconfig output, and applies them by running ifconfig or pump.
 * Hostname and domain name go through native methods. getSettings builds a NetworkInterface from
 * ifconfig, the pump status and the routing table. applySettings takes such an object back and
 * runs pump when its dhcp flag is set, ifconfig otherwise. setNameservers calls a native method,
 * so it needs the native library loaded. No state is kept between calls.
 */
package org.tortator.device;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.tortator.core.device.INetwork;
import org.tortator.core.device.INetwork.NetworkInterface;
import org.tortator.core.util.Logger;

public final class LinuxNetwork implements INetwork {
  private static final String[] INTERFACES = {INetwork.class.getName()};

  public String[] getInterfaces(String type) {return INTERFACES;}
  public String[] getFeatures(String type) {return null;}
  public String[] getFunctionalities() {return null;}
  public String[] getInformation() {return null;}
  public void init(Document config) {}

  //System
  public String getHostname() throws IOException {
    return getHostname0();
  }
  public void setHostname(String hostname) throws IOException {
    // The native call reports failure by returning false, and that is turned into an IOException.
    if (!setHostname0(hostname)) {
      throw new IOException("error setting hostname");
    }
  }
  public String getDomainname() throws IOException {
    return getDomainname0();
  }
  public void setDomainname(String domainname) throws IOException {
    if (!setDomainname0(domainname)) {
      throw new IOException("error setting domainname");
    }
  }
  private native String getHostname0() throws IOException;
  private native boolean setHostname0(String hostname) throws IOException;
  private native String getDomainname0() throws IOException;
  private native boolean setDomainname0(String domainname) throws IOException;

  //DNS
  public String[] getNameservers() throws IOException {
    FileInputStream resolvin = new FileInputStream("/etc/resolv.conf");
    StreamTokenizer f = new StreamTokenizer(new InputStreamReader(resolvin));
    f.resetSyntax();
    f.eolIsSignificant(true);
    f.wordChars('a','z');
    f.wordChars('A','Z');
    f.wordChars('0','9');
    f.wordChars('.','.');
    f.whitespaceChars(' ',' ');
    Vector nameservers = new Vector();
    while (f.nextToken()!=StreamTokenizer.TT_EOF) {
      // Lines not starting with the word nameserver are skipped; the token after it must be a
      // word, otherwise the whole read fails.
      if (f.ttype==StreamTokenizer.TT_WORD && f.sval.equals("nameserver")) {
        f.nextToken();
        if (f.ttype!=StreamTokenizer.TT_WORD) {
          throw new IOException("error parsing /etc/resolv.conf: expected IP number: "+f);
        }
        nameservers.addElement(f.sval);
      }
    }
    resolvin.close();
    return (String[])nameservers.toArray(new String[nameservers.size()]);
  }
  public void setNameservers(String[] dns) throws IOException {
    // Opening the file truncates it. The search line of the domain name comes first, then each
    // entry as its own nameserver line, in array order.
    FileOutputStream resolvout = new FileOutputStream("/etc/resolv.conf"); 
    // The domain name comes from the native call, not from the existing file, which has already
    // been truncated when the output stream was opened.
    String line = "search "+getDomainname0()+"\n";
    resolvout.write(line.getBytes());
    for (int i=0; i<dns.length; i++) {
      line="nameserver "+dns[i]+"\n";
      resolvout.write(line.getBytes());
    }
    resolvout.close();
  }

  //Network devices
  public String[] getNetworkInterfaces() throws IOException {
    // /proc/net/dev has two header lines, then one line per interface that starts with the
    // interface name.
    FileInputStream devin = new FileInputStream(new File("/proc/net/dev"));
    StreamTokenizer f = new StreamTokenizer(new InputStreamReader(devin));
    Vector devices = new Vector();
    f.eolIsSignificant(true);
    //skip the first two lines
    while (f.nextToken()!=StreamTokenizer.TT_EOF && f.lineno()<3) {
    }
    //initialize with #1 since we just skipped the first two lines
    int readDevice=1;
    // readDevice marks that the next token begins a new line; only that token is kept as a name,
    // and the ':' and counters after it are passed over until the next end-of-line token.
    while (f.nextToken()!=StreamTokenizer.TT_EOF) {
      if (f.ttype==StreamTokenizer.TT_EOL) {
        readDevice=1;
        continue;
      }
      if (readDevice!=0) {
        readDevice=0;
        if (f.ttype!=StreamTokenizer.TT_WORD) {
          throw new IOException("error parsing /proc/net/dev: expected interface name");
        }
        devices.addElement(f.sval);
      }
    }
    return (String[])devices.toArray(new String[devices.size()]);
  }

  /**
   * Turns the reversed 8-digit hex form used in /proc/net/route into dotted decimal by reading
   * byte pairs from the end: 0100A8C0 gives C0, A8, 00, 01, which is 192.168.0.1.
   */
  static String hexToIP(String hex) throws IOException {
    if (hex.length()!=8) {
      throw new IOException("invalid reverse hex IP address: "+hex);
    }
    StringBuffer sb = new StringBuffer();
    for (int i=8; i>0; i-=2) {
      sb.append(Integer.parseInt(hex.substring(i-2,i),16));
      if (i>2) sb.append(".");
    }
    return sb.toString();
  }

  public NetworkInterface getSettings(String interfaceName) throws IOException {
    StreamTokenizer f;
    Logger.log(this,"getting interfaceName: "+interfaceName);
    // Every string field starts as "" rather than null, so a value missing from the output stays
    // empty, and runIfconfig leaves empty netmask and broadcast values out.
    NetworkInterface netInf = new NetworkInterface();
    netInf.name="";
    netInf.transport="";
    netInf.address="";
    netInf.netmask="";
    netInf.broadcast="";
    netInf.gateway="";
    Vector cmd = new Vector();
    cmd.addElement("/sbin/ifconfig");
    // addArg skips a null or empty name, and ifconfig then runs with no interface argument.
    addArg(cmd,interfaceName);
    Process proc = Runtime.getRuntime().exec((String[])cmd.toArray(new String[cmd.size()]));
    try {
      // The output is read only after the process has exited, and a non-zero exit code fails the
      // call before any parsing.
      proc.waitFor();
    } catch (InterruptedException e) {
      throw new IOException(e.toString());
    }
    if (proc.exitValue()==0) {
      BufferedReader stdin = new BufferedReader(new InputStreamReader(proc.getInputStream()));
      f = new StreamTokenizer(stdin);
      // addresses such as 192.168.0.5 are words, not numbers
      f.ordinaryChars('.','9');
      f.wordChars('.','9');
    } else {
      throw new IOException("ifconfig returned "+proc.exitValue());
    }
    // The first word of ifconfig output is the interface name, and it is stored before the pump
    // check because checkPump passes netInf.name to pump.
    f.nextToken();
    if (f.ttype!=StreamTokenizer.TT_WORD) {
      throw new IOException("expected interface name");
    }
    netInf.name=f.sval;
    netInf.dhcp=checkPump(netInf);
    while (f.nextToken()!=StreamTokenizer.TT_EOF) {
      if (f.ttype!=StreamTokenizer.TT_WORD) { //TODO - if not word?
        continue;
      }
      switch (f.lineno()) {
        case 1: //device name
          if (f.sval.equals("encap")) {
            // The first nextToken consumes the ':' (an ordinary character), and the second reads
            // the value, as in encap:Ethernet.
            f.nextToken();
            f.nextToken();
            if (f.ttype!=StreamTokenizer.TT_WORD) {
              throw new IOException("expected a word following encap: "+f);
            }
            netInf.transport=f.sval;
            //throw away the rest of the line
            while (f.lineno()==1 && f.ttype!=StreamTokenizer.TT_EOF) {
              f.nextToken();
            }
          }
          break;
        case 2: //address type/netmask
          // Each key on this line has the form addr:value, Bcast:value or Mask:value; if the token
          // after the ':' is not a word, the field keeps its empty default.
          if (f.sval.equals("addr")) {
            f.nextToken();
            f.nextToken();
            if (f.ttype==StreamTokenizer.TT_WORD) {
              netInf.address=f.sval;
            }
          } else if (f.sval.equals("Mask")) {
            f.nextToken();
            f.nextToken();
            if (f.ttype==StreamTokenizer.TT_WORD) {
              netInf.netmask=f.sval;
            }
          } else if (f.sval.equals("Bcast")) {
            f.nextToken();
            f.nextToken();
            if (f.ttype==StreamTokenizer.TT_WORD) {
              netInf.broadcast=f.sval;
            }
          }
          break;
        case 3: //status
          if (f.sval.equals("UP")) netInf.active=true;
          break;
      }
    }

    //get gateway address
    //FIXME - this is not at all portable to other linuxen
    FileInputStream routein = new FileInputStream("/proc/net/route");
    f = new StreamTokenizer(new InputStreamReader(routein));
    // Same word rules as getNameservers, with tabs and line ends also treated as whitespace, so no
    // end-of-line token is ever produced.
    f.resetSyntax();
    f.eolIsSignificant(false);
    f.wordChars('a','z');
    f.wordChars('A','Z');
    f.wordChars('0','9');
    f.wordChars('.','.');
    f.whitespaceChars(' ',' ');
    f.whitespaceChars('\t','\t');
    f.whitespaceChars('\n','\n');
    f.whitespaceChars('\r','\r');
    boolean lineStart=true;
    while (f.nextToken()!=StreamTokenizer.TT_EOF) {
      //line ends are not significant here, so every token is checked against netInf.name
      if (f.ttype==StreamTokenizer.TT_EOL) {
        lineStart=true;
        continue;
      }
      if (lineStart) { 
        if (f.ttype!=StreamTokenizer.TT_WORD) {
          throw new IOException("error parsing /proc/net/route: expected work and start of line: "+f);
        }
        if (f.sval.equals(netInf.name)) {
          //the gateway follows the destination column; it is the default route's (destination 0)
          f.nextToken();
          // A destination of all zeros marks the default route, and only then is the following
          // gateway column decoded; a later matching default-route line overwrites an earlier one.
          boolean defaultRoute=f.sval.equals("00000000");
          f.nextToken();
          if (defaultRoute) netInf.gateway=hexToIP(f.sval);
        }
      }
    }
    return netInf;
  }

  public void applySettings(NetworkInterface netInf) throws IOException {
    // Only a null name is rejected here; an empty name still reaches the command builders, where
    // addArg drops it.
    if (netInf.name==null) {
      throw new IOException("invalid Network Interface");
    }
    if (netInf.dhcp) {
      runPump(netInf);
    } else {
      runIfconfig(netInf);
    }
  }

  /**
   * The exit code of pump --status decides the dhcp flag: 0 means true, and anything else means
   * false.
   */
  private static boolean checkPump(NetworkInterface netInf) throws IOException {
    String[] cmd = {"/sbin/pump","--status","-i",netInf.name};
    Process proc = Runtime.getRuntime().exec(cmd);
    try {
     proc.waitFor();
    } catch (InterruptedException e) {
      throw new IOException(e.toString()); 
    }
    if (proc.exitValue()==0) {
      return true;
    } else {
      return false;
    }
  }

  private static void runPump(NetworkInterface netInf) throws IOException {
    String[] cmd = {"/sbin/pump","-i",netInf.name};
    Process proc = Runtime.getRuntime().exec(cmd);
    try {
      proc.waitFor();
    } catch (InterruptedException e) {
      throw new IOException(e.toString()); 
    }
    if (proc.exitValue()!=0) {
      throw new IOException("pump returned "+proc.exitValue());
    }
  }

  private static void runIfconfig(NetworkInterface netInf) throws IOException {
    StringBuffer cmdBuf = new StringBuffer();
    Vector cmd = new Vector();
    // cmdBuf exists only for the log line; the process is started from the argument vector, so no
    // shell splitting applies.
    cmdBuf.append("/sbin/ifconfig "+netInf.name); 
    cmd.addElement("/sbin/ifconfig");
    addArg(cmd,netInf.name);
    if (netInf.address!=null) {
      cmdBuf.append(" "+netInf.address);
      addArg(cmd,netInf.address);
    }
    if (netInf.netmask!=null && netInf.netmask.length()>0) {
      cmdBuf.append(" netmask "+netInf.netmask);
      cmd.addElement("netmask");
      addArg(cmd,netInf.netmask);
    }
    if (netInf.broadcast!=null && netInf.broadcast.length()>0) {
      cmdBuf.append(" broadcast "+netInf.broadcast);
      cmd.addElement("broadcast");
      addArg(cmd,netInf.broadcast);
    }
    Logger.log(LinuxNetwork.class,cmdBuf.toString());
    Process proc = Runtime.getRuntime().exec((String[])cmd.toArray(new String[cmd.size()]));
    try {
      proc.waitFor();
    } catch (InterruptedException e) {
      throw new IOException(e.toString()); 
    }
    if (proc.exitValue()!=0) {
      throw new IOException("ifconfig returned "+proc.exitValue());
    }
  }

  /**
   * Dropping null or empty values keeps empty strings out of the exec argument array.
   */
  private static void addArg(Vector cmd, String arg) {
    if (arg!=null && arg.length()>0) {
      cmd.addElement(arg);
    }
  }

  public static void main(String[] args) throws Exception {
    // The native library is needed because setNameservers below reads the domain name natively;
    // the run ends by overwriting /etc/resolv.conf.
    System.loadLibrary("device");
    LinuxNetwork test = new LinuxNetwork();
    
    String[] dev = test.getNetworkInterfaces();
    System.err.println("Network devices:");
    for (int i=0; i<dev.length; i++) {
      System.err.println(i+": "+dev[i]);
    }
    System.err.println();

    String[] dns = test.getNameservers();
    System.err.println("Nameservers:");
    for (int i=0; i<dns.length; i++) {
      System.err.println(i+": "+dns[i]);
    }
    System.err.println();

    for (int i=0; i<dev.length; i++) {
      System.err.println(test.getSettings(dev[i]));
      System.err.println();
    }
    System.err.println("Setting Nameserver: 10.0.0.222");
    String[] newdns={"10.0.0.222"};
    test.setNameservers(newdns);
  }  
}
