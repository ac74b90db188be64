package org.tortator.soap.server;

import java.io.IOException;
import java.util.Hashtable;

import org.tortator.core.services.IService;

/**
 * A SOAP server that calls the methods of the objects registered under a namespace URN.
 */
public interface ISimpleSoapServer extends IService {
	String INTERFACE = ISimpleSoapServer.class.getName();

	boolean isRunning();

	void listen(int port) throws SimpleSoapServerException, IOException;

	void shutdown() throws SimpleSoapServerException;

	Hashtable getServiceTable();

	void registerService(String key, Object service);

	Object lookupService(String key) throws SimpleSoapServerException;

	/**
	 * True when started as the sync peer, from bootstrap-sync.xml.
	 */
	boolean getStandAloneMode();

	/**
	 * The config-sync.xml beside bootstrap-sync.xml.
	 */
	String getStandAloneConfigFile();
}
