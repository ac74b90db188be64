/*
 * Stand-in for the Kaffe VM's kaffe.util.Ptr: an opaque handle that native code keeps a C
 * pointer in.
 */
package kaffe.util;

public final class Ptr {
	private long address;
}
