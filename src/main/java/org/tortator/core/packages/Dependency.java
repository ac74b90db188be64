package org.tortator.core.packages;

import org.w3c.dom.Element;

/**
 * What a package needs from others, as a section handler describes it: a name in the handler's
 * namespace.
 */
public class Dependency {
	private final String ns, name;

	public Dependency(String ns, String name) {
		this.ns = ns;
		this.name = name;
	}

	/**
	 * The dependency of an element &lt;.. ns=".." name=".."/&gt;.
	 */
	public Dependency(Element e) {
		this(e.getAttribute("ns"), e.getAttribute("name"));
	}
}
