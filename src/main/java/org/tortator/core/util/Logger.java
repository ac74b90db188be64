/*
 * Static log and status calls format one line, print it to standard error, and pass it to each
 * registered writer whose level admits it. The instance side adds and removes those writers
 * through the service interface, and the writer list is static, so all instances share one list.
 */
package org.tortator.core.util;

import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * The program's log. Messages go to standard error and to the writers registered through the
 * ILogger service.
 */
public class Logger implements ILogger {
	/**
	 * Each element is an Object[] of a writer and its Integer level, and the same writer may
	 * appear several times with different levels.
	 */
	private static final Vector writers = new Vector();

	public static void log(Object source, Object message) {
		write(INFO, name(source) + ": " + message);
	}

	public static void log(Object source, Throwable t) {
		write(ERROR, name(source) + ": " + t);
	}

	/**
	 * A short status line, such as the boot screen shows.
	 */
	public static void status(String message) {
		write(STATUS, message);
	}

	private static String name(Object source) {
		if (source instanceof Class)
			return ((Class) source).getName();
		if (source instanceof String || source == null)
			return String.valueOf(source);
		return source.getClass().getName();
	}

	private static void write(int level, String line) {
		System.err.println(line);
		synchronized (writers) {
			for (int i = 0; i < writers.size(); i++) {
				Object[] w = (Object[]) writers.elementAt(i);
				// A writer registered at STATUS (2) gets ERROR, INFO and STATUS lines, while one
				// at ERROR (0) gets only the lines that log passes with a Throwable.
				if (level <= ((Integer) w[1]).intValue()) {
					((PrintWriter) w[0]).write(line.toCharArray(), 0, line.length());
					((PrintWriter) w[0]).println();
				}
			}
		}
	}

	public void register(PrintWriter writer, int level) {
		writers.addElement(new Object[] { writer, Integer.valueOf(level) });
	}

	public void unregister(PrintWriter writer, int level) {
		synchronized (writers) {
			// Walking backwards lets removeElementAt run without skipping the next entry, and
			// every pair with this exact writer instance and level is removed.
			for (int i = writers.size() - 1; i >= 0; i--) {
				Object[] w = (Object[]) writers.elementAt(i);
				if (w[0] == writer && ((Integer) w[1]).intValue() == level)
					writers.removeElementAt(i);
			}
		}
	}

	public void init(Document config) {
	}

	public String[] getFunctionalities() {
		return new String[] { "logger" };
	}

	public String[] getInterfaces(String functionality) {
		return new String[] { INTERFACE };
	}

	public String[] getFeatures(String functionality) {
		return null;
	}

	public String[] getInformation() {
		return null;
	}
}
