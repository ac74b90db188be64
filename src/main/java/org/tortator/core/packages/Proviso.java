package org.tortator.core.packages;

import org.w3c.dom.Node;

/**
 * What a package provides, as a section handler describes it: a name in the handler's namespace
 * and a description of it.
 */
public class Proviso {
	private final String ns, name;
	private final Node description;

	public Proviso(String ns, String name, Node description) {
		this.ns = ns;
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}
}
