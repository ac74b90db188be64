package org.tortator.services;

import org.tortator.core.services.IService;
import org.tortator.display.dom.IViewable;

/**
 * An application: a service that shows itself in a viewable document.
 */
public interface IApplication extends IService, IViewable {
	String INTERFACE = IApplication.class.getName();
}
