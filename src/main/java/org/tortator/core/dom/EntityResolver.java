package org.tortator.core.dom;

/**
 * Gives the text of a named entity, or null when it does not know the name.
 */
public interface EntityResolver {
	String getValue(String name);
}
