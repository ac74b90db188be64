package org.tortator.core.packages;

import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Helpers of the package manager and the package servers.
 */
public class PackageUtils {
	/**
	 * The time an answer that expires in the given number of seconds expires.
	 */
	public static GregorianCalendar parseExpiration(String seconds) throws ExpirationVerifierException {
		GregorianCalendar cal = new GregorianCalendar();
		try {
			cal.add(Calendar.SECOND, Integer.parseInt(seconds.trim()));
		} catch (NumberFormatException e) {
			throw new ExpirationVerifierException("expiry is no number of seconds: " + seconds);
		}
		return cal;
	}

	/**
	 * The elements in an array of the first one's class; an empty vector gives an empty
	 * PackageDescription array.
	 */
	public static Object[] getValues(Vector v) {
		Object[] a = (Object[]) Array.newInstance(v.isEmpty() ? PackageDescription.class : v.elementAt(0).getClass(), v.size());
		v.copyInto(a);
		return a;
	}

	/**
	 * Compares versions part by part (1.10 is above 1.9); parts that are not numbers compare as
	 * text, missing parts as 0.
	 */
	public static int compareVersions(String a, String b) {
		StringTokenizer x = new StringTokenizer(a, "."), y = new StringTokenizer(b, ".");
		while (x.hasMoreTokens() || y.hasMoreTokens()) {
			String p = x.hasMoreTokens() ? x.nextToken() : "0", q = y.hasMoreTokens() ? y.nextToken() : "0";
			int c;
			try {
				c = Long.compare(Long.parseLong(p), Long.parseLong(q));
			} catch (NumberFormatException e) {
				c = p.compareTo(q);
			}
			if (c != 0)
				return c;
		}
		return 0;
	}
}
