/*
 * Methods that Form uses to read and reset each submittable control.
 */
package org.tortator.display.dom.xhtml;

import org.tortator.core.xpath.XPath;

public interface FormElement {

	String getText();

	String getFormValue();

	void resetValue();

	XPath getXPath();

}
