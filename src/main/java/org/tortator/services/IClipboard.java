package org.tortator.services;

import org.tortator.core.services.IService;

/**
 * Cut, copy, paste and select-all on the text being edited.
 */
public interface IClipboard extends IService {
	String INTERFACE = "org.tortator.services.IClipboard";

	void cut();

	void copy();

	void paste();

	void selectAll();
}
