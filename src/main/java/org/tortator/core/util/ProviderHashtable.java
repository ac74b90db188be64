package org.tortator.core.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A table whose entries each come from a provider (a package, say). Several providers may give
 * the same key: the overriding provider's entry wins, else the latest one. Removing a provider
 * takes its entries away and brings back what they hid.
 */
public class ProviderHashtable {
	private static final Object NONE = new Object();

	private final Hashtable table = new Hashtable();
	private Object overriding;

	public void setOverridingProvider(Object provider) {
		overriding = provider;
	}

	private static Object key(Object provider) {
		return provider == null ? NONE : provider;
	}

	public synchronized void put(Object key, Object value, Object provider) {
		Vector entries = (Vector) table.get(key);
		if (entries == null)
			table.put(key, entries = new Vector());
		remove(entries, key(provider));
		entries.addElement(new Object[] { key(provider), value });
	}

	public synchronized void remove(Object key, Object provider) {
		Vector entries = (Vector) table.get(key);
		if (entries != null) {
			remove(entries, key(provider));
			if (entries.isEmpty())
				table.remove(key);
		}
	}

	public synchronized void removeProvider(Object provider) {
		Object[] keys = table.keySet().toArray();
		for (int i = 0; i < keys.length; i++)
			remove(keys[i], provider);
	}

	private static void remove(Vector entries, Object provider) {
		for (int i = entries.size() - 1; i >= 0; i--)
			if (((Object[]) entries.elementAt(i))[0].equals(provider))
				entries.removeElementAt(i);
	}

	public synchronized Object get(Object key) {
		Vector entries = key == null ? null : (Vector) table.get(key);
		if (entries == null || entries.isEmpty())
			return null;
		for (int i = 0; i < entries.size(); i++) {
			Object[] e = (Object[]) entries.elementAt(i);
			if (overriding != null && e[0].equals(overriding))
				return e[1];
		}
		return ((Object[]) entries.lastElement())[1];
	}
}
