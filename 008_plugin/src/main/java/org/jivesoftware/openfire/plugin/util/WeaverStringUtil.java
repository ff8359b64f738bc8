/*
 * Splits comma lists through GroupOpUtil and builds random strings of digits and lowercase letters
 * with java.util.Random.
 */
package org.jivesoftware.openfire.plugin.util;

import java.util.List;
import java.util.Random;

public class WeaverStringUtil {

	private static final Random random = new Random();

	/**
	 * 按逗号拆分，去掉空串；null返回空列表(同群组插件的GroupOpUtil.getListByStr)
	 */
	public static List<String> getList(String str) {
		return GroupOpUtil.getListByStr(str);
	}

	/**
	 * 指定长度的随机串([0-9a-z])
	 */
	public static String getRandomLowercase(int length) {
		String model = "0123456789abcdefghijklmnopqrstuvwxyz";
		StringBuilder sb = new StringBuilder();
		// Zero or a negative length skips the loop and returns an empty string.
		for (int i = 0; i < length; i++) {
			sb.append(model.charAt(random.nextInt(model.length())));
		}
		return sb.toString();
	}
}
