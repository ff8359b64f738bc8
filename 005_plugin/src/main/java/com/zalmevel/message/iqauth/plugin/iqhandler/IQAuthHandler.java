/*
 * Handles jabber:iq:auth queries, reported through getInfo as the query element in that namespace.
 * handleIQ first builds a result reply from the incoming packet. For a get it fills that reply
 * with the field list; for any other type it returns the reply empty once the password check
 * passes.
 */
package com.zalmevel.message.iqauth.plugin.iqhandler;

import org.dom4j.Element;
import org.jivesoftware.openfire.IQHandlerInfo;
import org.jivesoftware.openfire.auth.AuthFactory;
import org.jivesoftware.openfire.auth.UnauthorizedException;
import org.jivesoftware.openfire.handler.IQHandler;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.xmpp.packet.IQ;

/**
 * IQ authentication: a get answers the fields it takes; a set checks the user's password and answers a
 * result, or not-authorized when it does not match.
 */
public class IQAuthHandler extends IQHandler {

	private static final String ELEMENT = "query";

	private static final String NAMESPACE = "jabber:iq:auth";

	private final IQHandlerInfo info = new IQHandlerInfo(ELEMENT, NAMESPACE);

	public IQAuthHandler() {
		super("IQAuthHandler");
	}

	@Override
	public IQ handleIQ(IQ packet) throws UnauthorizedException {
		IQ reply = IQ.createResultIQ(packet);
		Element query = packet.getChildElement();
		if (IQ.Type.get.equals(packet.getType())) {
			Element fields = reply.setChildElement(ELEMENT, NAMESPACE);
			// Echoes the trimmed username, or an empty element when none was sent. The password
			// and resource elements are left empty for the client to fill.
			fields.addElement("username").setText(query.elementTextTrim("username") == null ? "" : query.elementTextTrim("username"));
			fields.addElement("password");
			fields.addElement("resource");
			return reply;
		}
		String username = query.elementTextTrim("username");
		// The password is not trimmed, unlike the username, so " secret" does not match "secret".
		String password = query.elementText("password");
		try {
			// A missing username or password fails exactly as a wrong password does.
			if (username == null || password == null || !password.equals(AuthFactory.getPassword(username))) {
				throw new UnauthorizedException("wrong password for " + username);
			}
		} catch (UserNotFoundException e) {
			// An unknown user is turned into the same UnauthorizedException type as a wrong
			// password.
			throw new UnauthorizedException("no user " + username);
		}
		return reply;
	}

	@Override
	public IQHandlerInfo getInfo() {
		return info;
	}
}
