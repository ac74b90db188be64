package org.tortator.core.dom;

/**
 * Makes text with named entities fit for a plain XML parser.
 */
public class XEntityResolver {
	private static final String XML_ENTITIES = " lt gt amp quot apos ";

	/**
	 * Replaces each named entity that the resolver knows, other than XML's own, by a numeric
	 * character reference.
	 */
	public static String entify(String text, EntityResolver resolver) {
		if (text == null)
			return null;
		StringBuffer out = new StringBuffer(text.length());
		int from = 0;
		for (int amp; (amp = text.indexOf('&', from)) >= 0;) {
			int semi = text.indexOf(';', amp);
			String name = semi > amp + 1 ? text.substring(amp + 1, semi) : null;
			String value = name == null || name.charAt(0) == '#' || XML_ENTITIES.indexOf(" " + name + " ") >= 0
				? null : resolver.getValue(name);
			out.append(text, from, amp);
			if (value == null) {
				out.append('&');
				from = amp + 1;
				continue;
			}
			for (int i = 0; i < value.length(); i++)
				out.append("&#").append((int) value.charAt(i)).append(';');
			from = semi + 1;
		}
		return out.append(text.substring(from)).toString();
	}
}
