package org.tortator.core.packages;

import java.util.Vector;

/**
 * A package server: adds the PackageDescriptions that match the query to found.
 */
public interface IPackageQueryHandler {
	void performQuery(IPackageQuery query, Vector found);
}
