package org.tortator.core.protocol;

import java.net.URLStreamHandler;

import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.services.SimpleServiceQuery;

/**
 * A service that opens the URLs of a scheme: functionality "protocolhandler", feature
 * "protocol" naming the scheme.
 */
public interface IProtocolHandlerFactory extends IService {
	String INTERFACE = IProtocolHandlerFactory.class.getName();

	URLStreamHandler newInstance();

	/**
	 * The protocol handler service of the scheme (in lower case), or null.
	 */
	static IProtocolHandlerFactory find(String scheme) {
		SimpleServiceQuery query = new SimpleServiceQuery("protocolhandler", INTERFACE);
		query.addFeature("protocol", scheme);
		return (IProtocolHandlerFactory) ServiceLocator.findService(query);
	}
}
