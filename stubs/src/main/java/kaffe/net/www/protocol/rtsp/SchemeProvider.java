package kaffe.net.www.protocol.rtsp;

import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

import org.tortator.core.protocol.IProtocolHandlerFactory;

/**
 * Stands in for the Kaffe VM knowing the rtsp: scheme, which the JDK does not: found by the JDK
 * (META-INF/services), it gives rtsp: URLs the handler of the protocol handler service
 * registered for rtsp, and leaves the scheme unknown while none is.
 */
public class SchemeProvider extends URLStreamHandlerProvider {
	public URLStreamHandler createURLStreamHandler(String protocol) {
		if (!"rtsp".equals(protocol))
			return null;
		IProtocolHandlerFactory factory = IProtocolHandlerFactory.find(protocol);
		return factory == null ? null : factory.newInstance();
	}
}
