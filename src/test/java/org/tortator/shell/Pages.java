package org.tortator.shell;

import javax.servlet.ServletConfig;

import org.tortator.servlet.XoeServlet;

/**
 * An application of two pages whose history is kept, as the control panel keeps its own.
 */
public class Pages extends XoeServlet {
	public void init(ServletConfig config) {
		trackHistory();
	}
}
