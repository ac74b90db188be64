package org.tortator.core.packages;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;

import org.tortator.core.util.Logger;

/**
 * A section handler that reads the files of a package's archive whose names end with one of
 * its suffixes: when the package is set, processFile is given each of them, and may describe
 * what the package requires and provides.
 */
public abstract class FileIteratingInstaller implements IPackageXMLHandler {
	protected XoePackage m_package;
	protected Vector m_requires = new Vector();
	protected Vector m_provides = new Vector();
	private String[] suffixes = new String[0];

	protected void setSuffixes(String[] suffixes) {
		this.suffixes = suffixes;
	}

	/**
	 * Called with the archive at the start of the entry.
	 */
	public abstract void processFile(ZipInputStream zip, ZipEntry entry) throws PackageException;

	public void setPackage(XoePackage p) {
		m_package = p;
		m_requires = new Vector();
		m_provides = new Vector();
		ZipInputStream zip = p.getZipInputStream();
		try {
			for (ZipEntry e; zip != null && (e = zip.getNextEntry()) != null;)
				for (int i = 0; i < suffixes.length; i++)
					if (e.getName().endsWith(suffixes[i])) {
						processFile(zip, e);
						break;
					}
		} catch (IOException | PackageException e) {
			Logger.log(this, e);
		}
	}

	public Vector generateRequires() {
		return m_requires;
	}

	public Vector generateConflicts() {
		return null;
	}

	public Vector generateProvides() {
		return m_provides;
	}

	public void init(Document config) {
	}

	public String[] getFunctionalities() {
		return new String[] { "packagexmlhandler" };
	}

	public String[] getInterfaces(String functionality) {
		return new String[] { INTERFACE };
	}

	public String[] getFeatures(String functionality) {
		return new String[] { "ns", getNamespaceURI() };
	}

	public String[] getInformation() {
		return null;
	}
}
