package org.tortator.core.services;

import org.w3c.dom.Document;

/**
 * A service: it offers functionalities, each through interfaces and with features (a flat list
 * of name, value pairs).
 */
public interface IService {
	void init(Document config) throws Exception;

	String[] getFunctionalities();

	String[] getInterfaces(String functionality);

	String[] getFeatures(String functionality);

	String[] getInformation();
}
