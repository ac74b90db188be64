package kaffe.util;

/**
 * Stands in for the Kaffe VM's own kaffe.util.NotImplemented: thrown by a method that is not
 * implemented.
 */
public class NotImplemented extends RuntimeException {
	public NotImplemented() {
		super("not implemented");
	}
}
