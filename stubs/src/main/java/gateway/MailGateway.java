package gateway;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stands in for the SOAP mail gateway (urn:email:SendMail, urn:email:GetMail,
 * urn:email:DeleteMail) and the mail server behind it: it keeps each address's mailbox itself,
 * in memory. A mailbox takes the password it is first opened with and refuses any other. The
 * client keeps the messages it fetched, so each is handed to it once.
 */
public class MailGateway {
	public static final String SEND = "urn:email:SendMail";
	public static final String GET = "urn:email:GetMail";
	public static final String DELETE = "urn:email:DeleteMail";

	private final Hashtable boxes = new Hashtable();
	private final Hashtable passwords = new Hashtable();

	private Vector box(String address) {
		Vector box = (Vector) boxes.get(address);
		if (box == null)
			boxes.put(address, box = new Vector());
		return box;
	}

	private Vector open(String server, String user, String password) {
		String address = user + "@" + server;
		String known = (String) passwords.get(address);
		if (known == null)
			passwords.put(address, password);
		else if (!known.equals(password))
			throw new SecurityException("wrong password for " + address);
		return box(address);
	}

	/**
	 * Delivers the message to the mailbox of the address it is sent to.
	 */
	public synchronized String send(String from, String to, String subject, String message) {
		box(to.trim()).addElement(new String[] { from, subject, new Date().toString(), message, null });
		return "Message sent to " + to.trim();
	}

	/**
	 * The user's messages not yet fetched, oldest first, as the XHTML that the inbox shows.
	 */
	public synchronized String get(String type, String server, String user, String password, Integer port) {
		Vector box = open(server, user, password);
		StringBuffer xhtml = new StringBuffer("<div xmlns=\"http://www.w3.org/1999/xhtml\">");
		for (int i = 0; i < box.size(); i++) {
			String[] m = (String[]) box.elementAt(i);
			if (m[4] != null)
				continue;
			m[4] = "fetched";
			xhtml.append("<b>").append(escape(m[0])).append("</b>: ").append(escape(m[1]))
				.append("<br/>").append(escape(m[2])).append("<br/>").append(escape(m[3]).replace("\n", "<br/>")).append("<hr/>");
		}
		return xhtml.append("</div>").toString();
	}

	/**
	 * Removes the user's nth message (the first is 1).
	 */
	public synchronized String delete(String type, String server, String user, String password, Integer port, Integer n) {
		open(server, user, password).removeElementAt(n.intValue() - 1);
		return "Message " + n + " deleted";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
