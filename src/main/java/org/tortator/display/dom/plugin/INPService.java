package org.tortator.display.dom.plugin;

import org.tortator.core.services.IService;

/**
 * A media plugin: the native library that plays its formats and the element class that shows it.
 */
public interface INPService extends IService {
	String INTERFACE = "org.tortator.display.dom.plugin.INPService";

	String getLibrary();

	Class getPluginClass();
}
