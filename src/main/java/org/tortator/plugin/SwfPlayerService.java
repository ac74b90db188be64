/*
 * Supplies one shared SWF plugin service: it reports a content-handler feature as name/value pairs
 * and locates its native library under the engine's stash directory.
 */
package org.tortator.plugin;

import java.io.File;

import org.tortator.core.Engine;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceFactory;
import org.tortator.display.dom.plugin.NPServiceBase;

public class SwfPlayerService extends NPServiceBase implements ServiceFactory {
	final static String LIB_PATH = "plugins/libswfplayer.so";
	static SwfPlayerService defaultInstance = new SwfPlayerService();

	public IService newInstance() {
		// Each call returns the same static instance.
		return defaultInstance;
	}

	public String[] getFeatures(String feature) {
		if (feature.equals("contenthandler")) {
			// Flat key/value pairs: mimetype, then extension.
			return new String[]{
				"mimetype", "application/x-shockwave-flash",
				"extension", "swf"
			};
		}
		return new String[0];
	}

	public String getLibrary() { return new File(Engine.getStashDirectory(), LIB_PATH).getPath(); }
}
