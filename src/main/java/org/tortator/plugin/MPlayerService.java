/*
 * Describes a native video plugin service: a factory returning one shared instance that handles
 * MPEG and QuickTime types, with its library under the stash directory.
 */
package org.tortator.plugin;

import java.io.File;

import org.tortator.core.Engine;
import org.tortator.core.services.IService;
import org.tortator.core.services.ServiceFactory;
import org.tortator.display.dom.plugin.NPServiceBase;

public class MPlayerService extends NPServiceBase implements ServiceFactory {
    final static String LIB_PATH = "plugins/libmplayer.so";
    /**
     * Shared by every newInstance call.
     */
    static MPlayerService defaultInstance = new MPlayerService();

    public IService newInstance() {
        return defaultInstance;
    }

    public String[] getFeatures(String feature) {
        if (feature.equals("contenthandler")) {
            // Flat key and value pairs: one mimetype, then four extensions.
            return new String[] {"mimetype", "video/mpeg", "extension", "mpg", "extension", "mpe", "extension", "mpeg",
                    "extension", "mov"};
        }
        else {
            // Other feature names give an empty array; a null feature throws NullPointerException.
            return new String[0];
        }
    }

    public String getLibrary() {
        return new File(Engine.getStashDirectory(), LIB_PATH).getPath();
    }
}
