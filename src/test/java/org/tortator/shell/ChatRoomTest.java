/*
 * Boots the device UI, points every param-value of the chat room's config at the gateway URL and
 * opens the room from the shell. Ann logs in through the UI. Bob is driven by SOAP calls to the
 * gateway, so the board and member list of the UI show each member's actions. Waits poll the
 * TextAreas instead of sleeping a fixed time.
 */
package org.tortator.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.tortator.shell.DeviceTest.app;
import static org.tortator.shell.DeviceTest.click;
import static org.tortator.shell.DeviceTest.shown;
import static org.tortator.shell.EmailTest.note;
import static org.tortator.shell.EmailTest.type;

import java.net.URL;
import java.util.Stack;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.Test;

import org.tortator.core.dom.DOMlet;
import org.tortator.display.dom.xhtml.TextArea;
import org.tortator.servlet.XoeServlet;
import org.tortator.soap.SoapService;

/**
 * The chat room in the device UI, against the chat gateway stand-in; a second member talks to the
 * gateway directly.
 */
public class ChatRoomTest {
	static XoeServlet chat;
	static URL gateway;

	@BeforeClass
	public static void boot() throws Exception {
		DeviceTest.boot();
		gateway = EmailTest.gateways();
		chat = app("org.tortator.chatroom.Main");
		URL config = new URL(DeviceTest.url("org.tortator.chatroom.Main", "xoe-config.xml"));
		// Every param-value text is replaced, whatever it held.
		String text = new String(config.openStream().readAllBytes()).replaceAll("<xoe:param-value>[^<]*", "<xoe:param-value>" + gateway);
		// init runs again with the edited config, before the room is opened.
		chat.init(DOMlet.create(text.toCharArray(), config));
		click(DeviceTest.shell, DeviceTest.entry("chatroom"));
	}

	static void bob(String method, Object... args) throws Exception {
		// The arguments are pushed last to first, which leaves args[0] on top.
		Stack params = new Stack();
		for (int i = args.length - 1; i >= 0; i--)
			params.push(args[i]);
		new SoapService().call("urn:irc:SoapChat", method, params, gateway);
	}

	static void await(Supplier<String> shown, String expected) throws Exception {
		// Polls up to 100 × 100 ms, then asserts, with the current text as the failure message.
		for (int i = 0; i < 100 && !shown.get().contains(expected); i++)
			Thread.sleep(100);
		assertTrue(shown.get(), shown.get().contains(expected));
	}

	@Test(timeout = 60000)
	public void membersSeeEachOthersLinesAndWhoIsIn() throws Exception {
		click(chat, "");
		type(chat, "NICK", "");
		type(chat, "USER", "ann");
		type(chat, "NAME", "");
		click(chat, "LOGIN");
		TextArea board = (TextArea) shown(chat).getElementById("BOARD"), members = (TextArea) shown(chat).getElementById("MEMBERS");
		await(members::getText, "ann\n");
		// Bob joins #xoe on port 6667 of localhost, so the member list grows to ann then bob.
		bob("connect", "localhost", 6667, "#xoe", "bob", "bob", "Bob");
		await(members::getText, "ann\nbob\n");
		type(chat, "MSG", "hi bob");
		click(chat, "SEND");
		bob("send", "localhost", "#xoe", "bob", "hello ann");
		// Both lines appear on the board in the order they were sent.
		await(board::getText, "<ann> hi bob\n<bob> hello ann\n");
		bob("disconnect", "localhost", "#xoe", "bob");
		// After the disconnect this polls until the list is exactly ann alone.
		for (int i = 0; i < 100 && !members.getText().equals("ann\n"); i++)
			Thread.sleep(100);
		assertEquals("ann\n", members.getText());
		click(chat, "LOGOUT");
		// After logout the page shows the CHANNEL field again.
		assertNotNull(shown(chat).getElementById("CHANNEL"));
	}

	@Test(timeout = 60000)
	public void aLoginWithNoNameNeedsAUsername() throws Exception {
		click(chat, "");
		for (String id : new String[] { "NICK", "USER", "NAME" })
			type(chat, id, "");
		// All three fields left empty give the note that a username is needed.
		assertTrue(note(chat, "LOGIN").contains("Need a username"));
	}
}
