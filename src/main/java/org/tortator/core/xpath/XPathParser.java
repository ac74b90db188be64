package org.tortator.core.xpath;

/**
 * Parses XPath expressions. Prefixes are not resolved here but when an expression is evaluated.
 */
public class XPathParser {
	public static final XPathParser singleton = new XPathParser();

	/**
	 * @throws IllegalArgumentException when the expression is not XPath
	 */
	public XPath parse(String expression) {
		return new XPath(expression);
	}
}
