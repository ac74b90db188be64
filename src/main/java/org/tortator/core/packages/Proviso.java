package org.tortator.core.packages;

/**
 * What a package provides, as a section handler describes it.
 */
public class Proviso {
}
