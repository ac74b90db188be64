package org.tortator.core.packages;

import org.tortator.core.services.IService;

/**
 * Makes the handlers of package servers of one type (its feature "type" of the functionality
 * "packageserverfactory").
 */
public interface IPackageServerFactory extends IService {
	String INTERFACE = "org.tortator.core.packages.IPackageServerFactory";

	IPackageQueryHandler getServer(String type, String uri);
}
