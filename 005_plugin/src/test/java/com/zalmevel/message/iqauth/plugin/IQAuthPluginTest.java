/*
 * Runs the auth handler inside a started server, with user alice and password secret created once
 * for all tests. Stanzas are fed in through the console, and the last delivered stanza is checked.
 * A get must echo the username with empty password and resource. A set with the right password
 * must get an empty result addressed back to the sender, and a wrong one a not-authorized error.
 */
package com.zalmevel.message.iqauth.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.jivesoftware.openfire.starter.Console;
import org.jivesoftware.openfire.starter.ServerStarter;
import org.jivesoftware.openfire.user.UserManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IQAuthPluginTest {

	@BeforeAll
	static void startHost() throws Exception {
		ServerStarter.start();
		// @BeforeAll runs once, so both tests rely on this single user.
		UserManager.getInstance().createUser("alice", "secret", "Alice", null);
	}

	private static String send(String stanza) throws Exception {
		List<String> delivered = Console.handle(stanza).getDelivered();
		// Only the last delivered stanza is returned. If nothing was delivered, get(-1) throws.
		return delivered.get(delivered.size() - 1);
	}

	@Test
	void getListsTheFields() throws Exception {
		String reply = send("<iq type='get' id='a1' from='alice@localhost/pc'><query xmlns='jabber:iq:auth'><username>alice</username></query></iq>");
		assertTrue(reply.contains("type=\"result\""), reply);
		assertTrue(reply.contains("<username>alice</username><password/><resource/>"), reply);
	}

	@Test
	void rightPasswordGetsResultAndWrongOneIsRefused() throws Exception {
		String ok = send("<iq type='set' id='a2' from='alice@localhost/pc'><query xmlns='jabber:iq:auth'>"
				+ "<username>alice</username><password>secret</password><resource>pc</resource></query></iq>");
		assertEquals("<iq type=\"result\" id=\"a2\" to=\"alice@localhost/pc\"/>", ok);
		String refused = send("<iq type='set' id='a3' from='alice@localhost/pc'><query xmlns='jabber:iq:auth'>"
				+ "<username>alice</username><password>wrong</password><resource>pc</resource></query></iq>");
		assertTrue(refused.contains("type=\"error\"") && refused.contains("<not-authorized"), refused);
	}
}
