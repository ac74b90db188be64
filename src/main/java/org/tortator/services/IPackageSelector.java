package org.tortator.services;

import org.tortator.core.services.IService;

/**
 * The service that lets the user pick packages to install.
 */
public interface IPackageSelector extends IService {
	String INTERFACE = IPackageSelector.class.getName();
}
