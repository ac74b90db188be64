package org.tortator.services;

import org.tortator.core.services.IService;

/**
 * An input method shown on the screen (a virtual keyboard) for one locale and language, which
 * feeds the text component it is attached to.
 */
public interface IVirtualInput extends IService {
	String INTERFACE = IVirtualInput.class.getName();

	String getInputLocale();

	String getInputLanguage();

	boolean attach();

	void detach();

	boolean isAttached();
}
