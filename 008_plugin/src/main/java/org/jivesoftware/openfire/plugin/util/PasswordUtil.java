/*
 * Builds a random string of the requested length from 36 lowercase letters and digits using
 * SecureRandom; zero or a negative length gives an empty string.
 */
package org.jivesoftware.openfire.plugin.util;

import java.security.SecureRandom;

public class PasswordUtil {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * 生成指定长度的随机token([a-z0-9])
	 */
	public static String genRandomNum(int length) {
		String model = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(model.charAt(random.nextInt(model.length())));
		}
		return sb.toString();
	}
}
