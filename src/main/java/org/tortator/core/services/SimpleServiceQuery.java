/*
 * Tests services against a wanted functionality, interface and feature pairs for the registry's
 * searches. matches walks each functionality a service reports, or a single null one when it
 * reports none, and asks for that functionality's interfaces and features. It succeeds on the
 * first functionality that satisfies both the names and every added feature.
 */
package org.tortator.core.services;

import java.util.Vector;

/**
 * What a service must offer: a functionality, an interface and features, any of which may be
 * left open. A query made from one name finds services that have it as an interface or as a
 * functionality.
 */
public class SimpleServiceQuery {
	final String functionality;
	final String interfaceName;
	final boolean eitherName;
	final Vector features = new Vector();

	public SimpleServiceQuery(String name) {
		this.functionality = name;
		this.interfaceName = name;
		this.eitherName = true;
	}

	public SimpleServiceQuery(String functionality, String interfaceName) {
		this.functionality = functionality;
		this.interfaceName = interfaceName;
		this.eitherName = false;
	}

	public void addFeature(String name, String value) {
		features.addElement(new String[] { name, value });
	}

	boolean matches(IService service) {
		String[] functionalities = service.getFunctionalities();
		if (functionalities == null)
			functionalities = new String[] { null };
		for (int i = 0; i < functionalities.length; i++) {
			String f = functionalities[i];
			boolean byInterface = has(service.getInterfaces(f), interfaceName);
			boolean byFunctionality = functionality == null || functionality.equals(f);
			// For a one-name query "x", a service offering functionality "x" whose interfaces lack
			// "x" still matches, because one of the two tests is enough; the two-name form needs
			// both.
			if ((eitherName ? byInterface || byFunctionality : byInterface && byFunctionality)
				&& hasFeatures(service.getFeatures(f)))
				return true;
		}
		return false;
	}

	private static boolean has(String[] names, String name) {
		if (name == null)
			return true;
		for (int i = 0; names != null && i < names.length; i++)
			if (name.equals(names[i]))
				return true;
		return false;
	}

	private boolean hasFeatures(String[] pairs) {
		for (int i = 0; i < features.size(); i++) {
			String[] want = (String[]) features.elementAt(i);
			boolean found = false;
			// Features are read as name, value pairs at even indexes, and a trailing unpaired name
			// is skipped: for {"protocol","http","x"}, only protocol=http is checked.
			for (int j = 0; pairs != null && j + 1 < pairs.length && !found; j += 2)
				found = want[0].equals(pairs[j]) && want[1].equals(pairs[j + 1]);
			if (!found)
				return false;
		}
		return true;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(functionality + "/" + interfaceName);
		for (int i = 0; i < features.size(); i++) {
			String[] f = (String[]) features.elementAt(i);
			sb.append(' ').append(f[0]).append('=').append(f[1]);
		}
		return sb.toString();
	}
}
