package org.tortator.services;

import java.io.IOException;
import java.net.URL;

import org.tortator.core.content.ContentElement;
import org.tortator.core.content.ContentType;
import org.tortator.core.services.IService;

/**
 * Gives the icon of content of the types it names (feature "mimetype"); null leaves it to the
 * icon tables.
 */
public interface IIconResolver extends IService {
	String INTERFACE = "org.tortator.services.IIconResolver";

	URL getIconURL(ContentElement content) throws IOException;

	URL getIconURL(ContentType type);
}
