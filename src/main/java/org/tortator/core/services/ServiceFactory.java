package org.tortator.core.services;

/**
 * A class that makes the service a package registers, instead of being it.
 */
public interface ServiceFactory {
	IService newInstance();
}
