package org.tortator.core;

/**
 * Names the whole program shares.
 */
public interface Constants {
	String XOE_NS = "http://tortator.org/ns/2001";
	String XHTML_NS = "http://www.w3.org/1999/xhtml";
}
