package org.tortator.core.packages;

/**
 * What a package needs from others, as a section handler describes it.
 */
public class Dependency {
}
