package org.jivesoftware.openfire.plugin.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the server's UDID and the comma lists of user ids kept with messages.
 */
public class UDIDUtil {

	private static final String LOWERCASE = "abcdefghijklmnopqrstuvwxyz";

	private static final SecureRandom random = new SecureRandom();

	/** The non-empty items of a comma-separated list, trimmed. */
	public static List<String> getList(String csv) {
		List<String> list = new ArrayList<>();
		if (csv == null) {
			return list;
		}
		for (String item : csv.split(",")) {
			// Blank items are dropped, so " 1, ,2," gives [1, 2]; a null list gives an empty,
			// modifiable list.
			if (!item.trim().isEmpty()) {
				list.add(item.trim());
			}
		}
		return list;
	}

	/** A random string of the given length made of lowercase letters. */
	public static String getRandomLowercase(int length) {
		// A length of 0 gives an empty string; a negative length throws from the StringBuilder
		// constructor.
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each letter is drawn on its own from the 26, with SecureRandom as the source.
			sb.append(LOWERCASE.charAt(random.nextInt(LOWERCASE.length())));
		}
		return sb.toString();
	}
}
