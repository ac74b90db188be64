/*
 * Collects the values of the form controls under this element into a URL query string and passes
 * it, after the action attribute, to the action callback when a control submits the form. Controls
 * are found by XPath and read through FormElement, so every matched node must implement it. The
 * form also resets all its controls and hands out one shared AWT CheckboxGroup per group name,
 * which makes checkboxes in the same group exclude each other.
 */
package org.tortator.display.dom.xhtml;

import java.awt.CheckboxGroup;
import java.net.URLEncoder;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.tortator.core.xpath.XPath;
import org.tortator.core.xpath.XPathParser;
import org.tortator.display.dom.LayoutCursor;
import org.tortator.display.dom.ViewElement;

public class Form extends ViewElement {

	private static final String ACTION = "action";

	/**
	 * Submit and image inputs are left out here; only the control that triggers submission
	 * contributes such a value, in getSelectedAsString.
	 */
	private static final XPath INPUTS = XPathParser.singleton
			.parse(".//xhtml:input[not(@type='submit' or @type='image')]");
	private static final XPath SELECTS = XPathParser.singleton
			.parse(".//xhtml:select");
	private static final XPath TEXTAREAS = XPathParser.singleton
			.parse(".//xhtml:textarea");

	/**
	 * Elements named text in the xoe namespace are submitted as fields too.
	 */
	private static final XPath TEXTS = XPathParser.singleton
			.parse(".//xoe:text");

	private static final XPath ALL = XPathParser.singleton
			.parse(".//xhtml:input[not(@type='submit' or @type='image')] | .//xhtml:select | .//xhtml:textarea");

	private Hashtable groups;

	/**
	 * Layout before rendering.
	 */
	public void layout(LayoutCursor cursor) {
		layoutChildren(cursor);
	}

	/**
	 * element is the control that triggered submission. The callback gets, e.g.,
	 * "search?q=a+b&go=Go"; a missing action leaves just "?" followed by the pairs.
	 */
	void dispatchForm(ViewElement element) {
		String action = getAttribute(ACTION);
		if (action == null) {
			action = "";
		}
		org.tortator.display.dom.Thread.invoke(getCallback(ACTION), this, action + "?"
				+ getSelectedAsString(element));
	}

	void resetForm() {
		NodeList list = XPath.findNodes(this, ALL);
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			((FormElement) list.item(i)).resetValue();
		}
	}

	/**
	 * Creates the table on first use. Being synchronized, two callers asking for the same name get
	 * one group. A null name throws from Hashtable.
	 */
	synchronized CheckboxGroup getCheckboxGroup(String group) {
		if (groups == null) {
			groups = new Hashtable();
		}
		CheckboxGroup ret = (CheckboxGroup) groups.get(group);
		if (ret == null) {
			ret = new CheckboxGroup();
			groups.put(group, ret);
		}
		return ret;
	}

	/**
	 * Pairs come in this order: inputs, selects, textareas, then text elements, each skipping the
	 * trigger. The trigger's own pair comes last: a named image input sends name.x and name.y from
	 * getX and getY, and any other trigger sends its form value, which requires it to be a
	 * FormElement.
	 */
	private String getSelectedAsString(ViewElement element) {
		StringBuffer sb = new StringBuffer();
		add(sb, INPUTS, element);
		add(sb, SELECTS, element);
		add(sb, TEXTAREAS, element);
		add(sb, TEXTS, element);

		String key = element.getAttribute("name");

		if (key != null && "image".equals(element.getAttribute("type"))
				&& element instanceof Input) {
			Input input = (Input) element;
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(key) + ".x");
			sb.append("=" + input.getX() + "&");
			sb.append(URLEncoder.encode(key) + ".y");
			sb.append("=" + input.getY());
		} else {
			String val = ((FormElement) element).getFormValue();
			if (key != null && val != null) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(key));
				sb.append('=');
				sb.append(URLEncoder.encode(val));
			}
		}

		return sb.toString();
	}

	/**
	 * Appends name=value for each match other than element, joined by &, and skips nodes with no
	 * name or no value. Both parts are encoded with the one-argument URLEncoder.encode, which uses
	 * the platform default charset.
	 */
	private void add(StringBuffer sb, XPath path, Element element) {
		NodeList list = XPath.findNodes(this, path);
		int length = list.getLength();
		for (int i = 0; i < length; i++) {
			Element node = (Element) list.item(i);
			if (node != element) {
				String key = node.getAttribute("name");
				String val = ((FormElement) node).getFormValue();
				if (key != null && val != null) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(key));
					sb.append('=');
					sb.append(URLEncoder.encode(val));
				}
			}
		}
	}

}
