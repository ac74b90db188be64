package org.tortator;

import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.tortator.core.Engine;
import org.tortator.core.IShell;
import org.tortator.core.packages.PackageDescription;
import org.tortator.core.packages.PackageManager;

/**
 * A command line shell for inspecting
 * installed XOE packages.
 */
public class DebugShell implements IShell {
	
	private static final String[] INTERFACES = {IShell.INTERFACE};
	
	private static final String PROMPT = "(xoe) ";
	
	public String[] getInterfaces(String pkg) {
		return INTERFACES;
	}

	public String[] getFeatures(String pkg) {
		return null;
	}

	public String[] getInformation() {
		return null;
	}

	public String[] getFunctionalities() {
		return null;
	}

	public void init(Document document) {
	}
	
	/**
	 * Start the shell.
	 */
	public void start() {
		System.out.println("Welcome to the XOE debug shell.");
		System.out.println("Copyright 2001 Sample Corp.");
		System.out.println("XOE Version is "+Engine.getVersion());
		System.out.println("Type 'help' for a list of commands.");
		
		while (true) {
			System.out.print(PROMPT);
			
			String command;
			Vector args = new Vector();
			
			try {
				command = readCommand(args);
			} catch (IOException ex) {
				System.err.println(ex);
				return;
			}
			
			// "quit" and the end of input end the loop; every other input keeps it running.
			if (command == null || !doCommand(command, args))
				return;
		}
	}
	
	/**
	 * Perform a command. Return true if we should continue,
	 * False if we should quit.
	 * @param command
	 * @param args
	 * @return boolean
	 */
	private final boolean doCommand(String command, Vector args) {
		// Matching is exact and case-sensitive, so surrounding spaces make a command unknown.
		if (command.equals("quit")) {
			System.out.println("bye.");
			return false;
		} else if (command.equals("help")) {
			System.out.println("List of commands:\n");
			System.out.println("list    - list installed packages");
			System.out.println("install - install a package");
			System.out.println("remove  - remove a package");
			System.out.println("quit    - quit the debug shell");
			System.out.println("help    - display this message");
		} else if (command.equals("list")) {
			PackageDescription[] pda;
			
			System.out.println("Name                    Ver.    Description");
			System.out.println("=======================-=======-============================================");
			pda = PackageManager.getInstalledPackages();
			
			for (int i=0; i<pda.length; i++) {
				String name = pda[i].getName();
				String desc = pda[i].getTextDescription();
				String ver = pda[i].getVersion().toString();
				
				// Format the data for display
				if (name.length() > 23)
					name = name.substring(0, 23);
				else if (name.length() < 16)
					name += "\t";
				
				// Seven chars plus a tab keeps the description at column 32, matching the header.
				if (ver.length() > 7)
					ver = ver.substring(0, 7);
				
				if (desc.length() > 32)
					desc = desc.substring(0, 32);
				
				System.out.println(name+"\t"+ver+"\t"+desc);
			};
		} else if (command.equals("install")) {
			System.err.println("unknown command: "+command);
		} else {
			System.err.println("unknown command: "+command);
		};
		
		return true;
	}
	
	/**
	 * Read a command line from stdin.
	 * @param args
	 * @return String, or null at the end of input
	 */
	private final String readCommand(Vector args) throws IOException {
		StringBuffer sb = new StringBuffer();
			int c;
		
		// Arguments are not parsed; args is left untouched.
		while (true) {
			// One byte per call, each appended as one char; the newline ends the command and is
			// not part of it.
			c = System.in.read();
			if (c == -1 && sb.length() == 0)
				return null;
			if (c == '\n' || c == -1)
				break;
			sb.append((char) c);
		};
		
		return sb.toString();
	}
}
