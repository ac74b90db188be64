package org.tortator.core.packages;

/**
 * A search for packages, told to the package servers as an XPath over package descriptions.
 */
public interface IPackageQuery {
	String toXPath();
}
