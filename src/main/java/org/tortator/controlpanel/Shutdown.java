/*
 * Answers GET requests by serving the index page for an empty path or stopping the whole process
 * for the SHUTDOWN path.
 */
package org.tortator.controlpanel;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tortator.core.util.Logger;
import org.tortator.servlet.XoeServlet;

public class Shutdown extends XoeServlet {

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		response.setContentType("text/html");
		
		String pathinfo = request.getPathInfo();
		// Any other path info, including null, gets only the content type and an empty body.
		if ("".equals(pathinfo)) {
			response.getWriter().print(getRelativeDocument("index.xhtml"));
			return;
		} else if("SHUTDOWN".equals(pathinfo)) {
			Logger.log(this,"Stopping XOE...");
			// Exits the entire JVM with status 1, so the response is never completed.
			System.exit(1);
		}		
	}

}
