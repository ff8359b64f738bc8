package org.jivesoftware.openfire.plugin.util;

/**
 * User ids from JID nodes: a node is "<userId>|<udid>".
 */
public class JIDUtil {

	/**
	 * The text before the first "|"; a push node ("push|...") or one starting with "|" gives "-1",
	 * a node without "|" is returned as it is.
	 */
	public static String conNodeToID(String node) {
		// Checked before looking for "|", so "push|7201" gives "-1" and never "push".
		if (node.startsWith("push|")) {
			return "-1";
		}
		int i = node.indexOf("|");
		if (i > 0) {
			return node.substring(0, i);
		}
		if (i == 0) {
			return "-1";
		}
		return node;
	}
}
