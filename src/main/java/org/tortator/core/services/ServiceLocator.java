package org.tortator.core.services;

import java.util.Vector;

/**
 * The registry of running services, searched by interface, functionality and features. The
 * earliest registered of several matches is found first.
 */
public class ServiceLocator {
	private static final Vector services = new Vector();

	public static void registerService(IService service) {
		synchronized (services) {
			if (!services.contains(service))
				services.addElement(service);
		}
	}

	public static void unregisterService(IService service) {
		services.removeElement(service);
	}

	public static IService[] findServices(SimpleServiceQuery query) {
		Vector found = new Vector();
		Object[] all = services.toArray();
		for (int i = 0; i < all.length; i++)
			if (query.matches((IService) all[i]))
				found.addElement(all[i]);
		IService[] result = new IService[found.size()];
		found.copyInto(result);
		return result;
	}

	public static IService findService(SimpleServiceQuery query) {
		Object[] all = services.toArray();
		for (int i = 0; i < all.length; i++)
			if (query.matches((IService) all[i]))
				return (IService) all[i];
		return null;
	}

	/**
	 * The first service that offers the interface, under any functionality or none.
	 */
	public static IService findImplementor(String interfaceName) {
		return findService(new SimpleServiceQuery(null, interfaceName));
	}

	/**
	 * Every service that offers the interface; an empty array when none does.
	 */
	public static IService[] findImplementors(String interfaceName) {
		return findServices(new SimpleServiceQuery(null, interfaceName));
	}
}
