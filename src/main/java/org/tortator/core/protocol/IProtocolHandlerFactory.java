package org.tortator.core.protocol;

import java.net.URLStreamHandler;

import org.tortator.core.services.IService;

/**
 * A service that opens the URLs of a scheme: functionality "protocolhandler", feature
 * "protocol" naming the scheme.
 */
public interface IProtocolHandlerFactory extends IService {
	String INTERFACE = IProtocolHandlerFactory.class.getName();

	URLStreamHandler newInstance();
}
