package gateway;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Stands in for the SOAP chat gateway (urn:irc:SoapChat) and the IRC server behind it: it keeps
 * the channels, their members and each member's unread lines itself, in memory. Lines and names
 * are handed out each followed by a tab.
 */
public class ChatGateway {
	public static final String URN = "urn:irc:SoapChat";

	/**
	 * The members of each channel of each server, in the order they joined.
	 */
	private final Hashtable channels = new Hashtable();

	private static class Member {
		String user, nick;
		StringBuffer unread = new StringBuffer();
	}

	private Vector members(String server, String channel) {
		String key = server + " " + channel;
		Vector members = (Vector) channels.get(key);
		if (members == null)
			channels.put(key, members = new Vector());
		return members;
	}

	private Member member(String server, String channel, String user) {
		Vector members = members(server, channel);
		for (int i = 0; i < members.size(); i++)
			if (((Member) members.elementAt(i)).user.equals(user))
				return (Member) members.elementAt(i);
		return null;
	}

	public synchronized String connect(String server, Integer port, String channel, String nick, String user, String name) {
		Member m = member(server, channel, user);
		if (m == null) {
			m = new Member();
			m.user = user;
			members(server, channel).addElement(m);
		}
		m.nick = nick;
		return nick + " joined " + channel;
	}

	/**
	 * The lines said in the channel since the member last asked.
	 */
	public synchronized String getMessageLog(String server, String channel, String user) {
		Member m = member(server, channel, user);
		if (m == null)
			return "";
		String lines = m.unread.toString();
		m.unread.setLength(0);
		return lines;
	}

	public synchronized String getMemberList(String server, String channel, String user) {
		Vector members = members(server, channel);
		StringBuffer nicks = new StringBuffer();
		for (int i = 0; i < members.size(); i++)
			nicks.append(((Member) members.elementAt(i)).nick).append('\t');
		return nicks.toString();
	}

	/**
	 * Gives the line, with its sender's nick, to every member of the channel, the sender too.
	 */
	public synchronized String send(String server, String channel, String user, String message) {
		Member from = member(server, channel, user);
		if (from == null)
			throw new IllegalStateException(user + " is not in " + channel);
		Vector members = members(server, channel);
		for (int i = 0; i < members.size(); i++)
			((Member) members.elementAt(i)).unread.append('<').append(from.nick).append("> ").append(message).append('\t');
		return "";
	}

	public synchronized String disconnect(String server, String channel, String user) {
		members(server, channel).removeElement(member(server, channel, user));
		return user + " left " + channel;
	}
}
