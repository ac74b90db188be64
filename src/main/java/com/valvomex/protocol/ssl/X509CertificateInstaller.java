/*
 * Installs X509 certificates shipped as .pem entries inside a package and describes them for the
 * package system. install walks the package's zip stream, copies each .pem entry to a temporary
 * file, loads that file into the default SSL context and then deletes it. processFile parses one
 * entry's bytes into an X509Certificate, and makeProviso records it as a Proviso keyed by its
 * subject name. buildDependency only accepts dependency elements in this installer's namespace.
 */
package com.valvomex.protocol.ssl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.tortator.core.dom.XDocument;
import org.tortator.core.packages.Dependency;
import org.tortator.core.packages.FileIteratingInstaller;
import org.tortator.core.packages.InstallException;
import org.tortator.core.packages.PackageDescriptionException;
import org.tortator.core.packages.PackageException;
import org.tortator.core.packages.Proviso;
import org.tortator.core.packages.XoePackage;
import org.tortator.core.util.Logger;
import org.tortator.core.util.XMLWriter;

public class X509CertificateInstaller extends FileIteratingInstaller
{
  public static final String NAMESPACE = "http://www.tortator.org/installer/x509certificate";

  /**
   * Shared by every instance; makeProviso creates all its certificate nodes from this one
   * document.
   */
  private static XDocument m_doc = new XDocument();

  /**
   * If this directory is missing, createTempFile throws an IOException, which install rethrows as
   * an InstallException.
   */
  private static final String tempLocation = "/tmp/";

  /**
   * No dependencies for this
   */
  public String[] getHandlerPredependencies(){
    return new String[]{};
  }

  public Dependency buildDependency(Element ele) throws PackageDescriptionException
  {
    String ns = ele.getAttribute("ns");

    // Any other ns value is rejected with the element's XML in the message.
    if ( NAMESPACE.equals(ns) ) {
      return new Dependency(ele);
    }
      throw new PackageDescriptionException("Unrecognized dependency type:\n"+XMLWriter.getXML(ele));
  }

  public void verify(XoePackage xp,Proviso[] provisos)
  {}

  public void uninstall(XoePackage xp,Proviso[] provisos)
  {}

  public void install(XoePackage xp,Proviso[] provisos) throws InstallException
  {

    ZipInputStream zipin = xp.getZipInputStream();
    try {
      // Reads entries until getNextEntry returns null, which is the only path that closes the
      // stream.
      for (;;) {
	ZipEntry entry = zipin.getNextEntry();
	if ( entry == null ) {
	  zipin.close();
	  break;
	}
	String name = entry.getName();
	// Entries without the .pem suffix are skipped but still closed below.
	if ( name.endsWith(".pem") ) {
	  // read in the cert from the package
	  byte data[] = zipin.readAllBytes();
	  File f = new File(name);
	  // add temp file from cert
	  File tempFile = File.createTempFile("cert",f.getName(),new File(tempLocation));
	  String certFileName = tempFile.getPath();
	  FileOutputStream fout = new FileOutputStream(certFileName);
	  fout.write(data,0,data.length);
	  fout.close();
	  // load x509 cert into SSL

	  Logger.log(this,"Loading X509Certificate: "+certFileName);
	  // The SSL context reads from a path, so the file must be fully written and closed before
	  // this call and removed only after it.
	  SslCtx.getDefaultContext().addCertificateFile(certFileName);
	  // disgard temp file
	  if ( !tempFile.delete() ) Logger.log(this,"Warning: failed to delete temp file: "+certFileName);
	} // endif

	zipin.closeEntry();
      } // end for
    } catch (IOException e) {
      throw new InstallException(e,xp,"cannot install its certificates");
    }


  }

  public String getNamespaceURI()
  {
    return NAMESPACE;
  }

  // Here is the meat of this class:

  public void processFile(ZipInputStream zipin,ZipEntry entry) throws PackageException
  {
    try {
      // first lets read the file into a byte array
      byte data[] = zipin.readAllBytes();
      // now lets get an X509Certificate from the byte array
      X509Certificate cert = new X509Certificate(data);
      makeProviso(cert);
    }catch ( IOException e ) {
      throw new PackageException(e,"An error occurred while processing an X509 certificate " +
				 " from package "+super.m_package.getPackageURI());
    }
  }

  /**
   * A self-signed certificate (subject equals issuer) adds nothing; any other adds a dependency on
   * its issuer's name in this namespace.
   */
  void makeDependency(X509Certificate cert)
  {
    String subject = cert.getSubjectName();
    String issuer = cert.getIssuerName();
    if ( !subject.equals(issuer) ) {
      m_requires.addElement(new Dependency(NAMESPACE,issuer));
    }
  }


  /**
   * Builds a certificate element with subject, issuer, notBefore and notAfter text children and
   * publishes it under the subject name.
   */
  void makeProviso(X509Certificate cert)
  {
    // make proviso
    Node n = m_doc.createElement("certificate");
      Node subject =  m_doc.createElement("subject");
      Node issuer = m_doc.createElement("issuer");
      Node notBefore = m_doc.createElement("notBefore");
      Node notAfter = m_doc.createElement("notAfter");
      n.appendChild(subject);
      n.appendChild(issuer);
      n.appendChild(notBefore);
      n.appendChild(notAfter);
      subject.appendChild(m_doc.createTextNode(cert.getSubjectName()));
      issuer.appendChild(m_doc.createTextNode(cert.getIssuerName()));
      notBefore.appendChild(m_doc.createTextNode(cert.getNotBefore()));
      notAfter.appendChild(m_doc.createTextNode(cert.getNotAfter()));
    m_provides.addElement(new Proviso(getNamespaceURI(),cert.getSubjectName(),n));
  }

  public X509CertificateInstaller()
  {
    // Restricts the files handled through processFile to the .pem suffix.
    setSuffixes(new String[]{".pem"});
  }




}
