package org.tortator.core.packages;

import java.util.Vector;

import org.w3c.dom.Element;

import org.tortator.core.services.IService;

/**
 * Installs a section of package descriptions: the elements of its namespace (the feature "ns"
 * of its functionality "packagexmlhandler").
 */
public interface IPackageXMLHandler extends IService {
	String INTERFACE = "org.tortator.core.packages.IPackageXMLHandler";

	String[] getHandlerPredependencies();

	Dependency buildDependency(Element e) throws PackageDescriptionException;

	String getNamespaceURI();

	void setPackage(XoePackage p);

	Vector generateRequires();

	Vector generateConflicts();

	Vector generateProvides();

	void verify(XoePackage p, Proviso[] exemptions);

	void install(XoePackage p, Proviso[] exemptions) throws InstallException;

	void uninstall(XoePackage p, Proviso[] exemptions);
}
