package org.tortator.core.util;

import java.io.PrintWriter;

import org.tortator.core.services.IService;

/**
 * The log as a service: writers registered with a level get each message of that level or a
 * more urgent one (a lower number).
 */
public interface ILogger extends IService {
	String INTERFACE = ILogger.class.getName();

	int ERROR = 0;
	int INFO = 1;
	int STATUS = 2;

	void register(PrintWriter writer, int level);

	void unregister(PrintWriter writer, int level);
}
