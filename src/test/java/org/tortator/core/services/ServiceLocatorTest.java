/*
 * Checks how ServiceLocator matches registered services against a query made of a functionality,
 * an interface and feature pairs. Three stub services are registered, one of them twice, and then
 * queried. Every feature in a query must match one of the service's values for that key, and a
 * single-name query matches either a functionality or an interface. The services are unregistered
 * at the end because the locator's registry is static.
 */
package org.tortator.core.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Finding services by functionality, interface and features.
 */
public class ServiceLocatorTest {
	/**
	 * Gives fixed answers: the same interfaces for any functionality, and features only for
	 * "test.handler".
	 */
	static class Service implements IService {
		final String[] functionalities, interfaces, features;

		Service(String[] functionalities, String[] interfaces, String[] features) {
			this.functionalities = functionalities;
			this.interfaces = interfaces;
			this.features = features;
		}

		public void init(Document config) {
		}

		public String[] getFunctionalities() {
			return functionalities;
		}

		public String[] getInterfaces(String functionality) {
			return interfaces;
		}

		public String[] getFeatures(String functionality) {
			return "test.handler".equals(functionality) ? features : null;
		}

		public String[] getInformation() {
			return null;
		}
	}

	@Test
	public void queriesByFunctionalityInterfaceAndFeature() {
		// Features are flat key and value pairs, and a key may repeat, as extension does here with
		// two values.
		Service text = new Service(new String[] { "test.handler" }, new String[] { "test.IViewer" },
			new String[] { "mimetype", "text/plain", "extension", "txt", "extension", "text" });
		Service html = new Service(new String[] { "test.handler" }, new String[] { "test.IViewer" },
			new String[] { "mimetype", "text/html" });
		Service device = new Service(null, new String[] { "test.IDevice" }, null);
		ServiceLocator.registerService(text);
		ServiceLocator.registerService(html);
		ServiceLocator.registerService(device);
		// The second registration must not add a duplicate, as the counts of two below show.
		ServiceLocator.registerService(text);

		SimpleServiceQuery q = new SimpleServiceQuery("test.handler", "test.IViewer");
		// Matches text by its second extension value.
		q.addFeature("extension", "text");
		assertSame(text, ServiceLocator.findService(q));
		q = new SimpleServiceQuery("test.handler", "test.IViewer");
		q.addFeature("mimetype", "text/html");
		assertSame(html, ServiceLocator.findService(q));
		q.addFeature("extension", "txt");
		// Neither service has both the html mimetype and the txt extension, so adding a second
		// feature leaves no match.
		assertNull(ServiceLocator.findService(q));
		// A single name is matched as an interface here and as a functionality on the next line,
		// giving the two viewers each time.
		assertEquals(2, ServiceLocator.findServices(new SimpleServiceQuery("test.IViewer")).length);
		assertEquals(2, ServiceLocator.findServices(new SimpleServiceQuery("test.handler")).length);
		// An unknown functionality matches nothing even though the interface is known.
		assertNull(ServiceLocator.findService(new SimpleServiceQuery("other", "test.IViewer")));

		assertSame(device, ServiceLocator.findImplementor("test.IDevice"));
		assertSame(device, ServiceLocator.findService(new SimpleServiceQuery("test.IDevice")));
		assertSame(text, ServiceLocator.findImplementor("test.IViewer"));
		ServiceLocator.unregisterService(text);
		ServiceLocator.unregisterService(html);
		ServiceLocator.unregisterService(device);
	}
}
