package com.zalmevel.util.emservertutil;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.roster.Roster;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.xmpp.packet.JID;

/**
 * Friendship between users: a user's friends are the contacts of the user's roster.
 */
public class FriendUtil {

	/** The users that are not friends of the given user (user names, as given). */
	public static List<String> checkFirend(String userNode, List<String> users) {
		List<String> notFriends = new ArrayList<String>();
		Roster roster = XMPPServer.getInstance().getRosterManager().getRoster(userNode);
		String domain = XMPPServer.getInstance().getServerInfo().getXMPPDomain();
		// The result keeps the order and any duplicates of the given list.
		for (String user : users) {
			try {
				// getRosterItem throws UserNotFoundException for a contact not in the roster, so
				// the exception, not a return value, marks a non-friend. Names are used as given,
				// without stringprep.
				roster.getRosterItem(new JID(user, domain, null, true));
			} catch (UserNotFoundException e) {
				notFriends.add(user);
			}
		}
		return notFriends;
	}
}
